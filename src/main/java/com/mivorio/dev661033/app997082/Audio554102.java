/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek and track-change requests to a bound AudioService, whose state it
 * mirrors in a control bar. When the track arrays describe an expandable playlist,
 * Audio554102_PlaylistManager loads, expands and saves it through started intents, and the results
 * come back as local broadcasts to PlaylistManagerReceiver. The shared state is the service
 * reference, the playlist field and three receivers. onStart binds the service and registers the
 * receivers, and onStop undoes both, so service callbacks only reach a started activity.
 * Context-menu entries lead to track-info dialogs, sharing, cache downloads and, after permission
 * checks, setting a track as ringtone, notification or alarm sound.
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
 * The activity receives clicks from the control-bar buttons and acts as the playlist adapter's
 * item-click and context-menu listener. refreshList creates the adapter with this instance passed
 * three times, so row taps come back to onItemClick and long presses come back to
 * onCreateItemContextMenu.
 */
public class Audio554102 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Every playlist manager request uses this file name: load, expand, save, and the load intent
     * attached to download-and-play. All of them therefore read and write one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio554102_playlist.json";

    /**
     * Static, so every instance of this activity in the process shares one AdConfig; isAdEnabled
     * asks it.
     */
    private static AdConfig sharedState = new AdConfig();

    private static boolean firstLaunch = true;

    /**
     * Last toolbar background colour other than -1. onToolbarColorsChanged applies it to the
     * music_controls layout.
     */
    private int backgroundColor;

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Track info
    private View trackInfoView;
    /**
     * These fields hold the track-info dialog contents and its scroll offset. loadTrackInfo or the
     * tag callback in onPrepareDialog fills them. They are written to the saved-state bundle and
     * read back in onCreate, so the info dialog can be rebuilt with the same text after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, read in
     * onPrepareDialog, and cleared when the fetch completes, fails to open, or is cancelled. It is
     * saved under GettingTrackInfo, and a restored value marks track info as being restored in
     * onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running metadata, asset or file info task. It is kept so that the progress dialog's
     * cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * -1 means not yet looked up. onCreate resolves it once through AppInfo, and both share paths
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameResId = -1;

    /**
     * Holds the last stream url whose metadata request reported code -3 or -1; isNewStatus
     * compares against it so that url is not queried again. It is declared volatile so a write
     * made on one thread is visible to reads on another, and it is saved across restarts.
     */
    volatile String lastBad7Html;

    /**
     * Chooses how the playlist is built. When true, the manager loads and expands it from file.
     * When false, onCreate builds it directly from the resource arrays. The value is saved and
     * restored, and onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist. onCreate sets it to
     * false, and whichever of refreshList or onServiceConnected consumes it resets it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again on every onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Options-menu item whose expanded action view shows progress while a playlist expands. It is
     * null before the menu is built and when needRefresh removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that was made while refreshItem was still null.
     * onCreateOptionsMenu acts on it once the item exists, and it is saved across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;

    /**
     * This pair holds a ringtone request while permission is sought. pendingRequestCode gets the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and pendingPermissionType gets the
     * playlist row index. -1 in both means nothing is pending, and every dialog dismissal or
     * permission result puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * showToast reuses one toast and replaces its text on each call.
     */
    private Toast toast = null;

    /**
     * ARGB tints for the control icons and texts, starting at 0xdfffffff. applyThemeColors
     * replaces them from the toolbar theme or from the toolbar icon colour. The secondary tint
     * marks the shuffle and repeat indicators while their mode is off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Cached views found lazily. onStop clears titleView and seekBar, and playTrack clears
     * titleView. A null titleView also makes updateControls take the title from the service's
     * now-playing text.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested marks a bindService call
     * that has not yet been undone. Together they stop onStart from binding twice, and they let
     * onStop unbind even when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * True while the info dialog is up. The dialog's OK and cancel handlers clear it, and it is
     * saved so the dialog contents can be refilled after a restart.
     */
    boolean showingTrackInfo;

    /**
     * These flags gate the context-menu entries and their handlers. Ringtone, notification and
     * alarm start false and share starts true, so only share and track info appear unless a flag
     * changes.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = !false;
    /**
     * Keeps the share action in the options menu, shown always in the bar.
     */
    private boolean shareMenuShown = true;

    /**
     * Flip-flop read by the titleBlinker runnable to alternate the current-time label between
     * visible and invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Last text passed to setTitle. It is saved and restored, and it is compared with the no_track
     * string to decide whether a new title may replace it.
     */
    private String statusText;

    private Playlist playlist;
    private PlaylistLoadTask playlistManagerState;

    /**
     * Created while the activity instance is built, on the main thread, so runnables posted from
     * track-info callbacks run where dialogs and views may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at creation; -1 until read.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed by whichever
     * of refreshList or onServiceConnected runs first with both playlist and service present.
     */
    private int autoPlayIndex = -1;

    private AudioService audioService;
    /**
     * On connect, the service is taken from the binder's reference and the control bar is
     * refreshed. The playlists are then reconciled: an empty service playlist receives ours, and a
     * matching one replaces ours so both sides share one object. Any pending auto-play starts
     * last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateControls();

            // A paused session of this playlist restarts the blinking time. The receivers are
            // unregistered while stopped, so the Paused broadcast may have been missed.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist gets ours. The resume position is set to 0
                // and auto resume turned off, so nothing plays on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific auto-play index wins over the generic start at track 0. Both requests
                // are cleared, so a later reconnect does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs whether or not a playlist was handed over, so the indicators always match the
            // saved modes after a connect.
            updateShuffleButton(currentShuffleMode());
            updateRepeatButton(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    private CacheSyncTask cacheTask;

    /**
     * Once connected, this passes two cache file names to the cache service, one through
     * setCurrentCache and one through mergeCache, and marks the cache as bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio554102_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache connection also drops playlistManagerState.
            playlistManagerState = null;
        }
    };

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts through the filter
     * registered in onStart; neither branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app997082.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The runnable handed to BlinkTimer toggles the current-time label on each run. It starts when
     * playback is paused. showTitleOnly stops it and forces the label back to visible, so a stop
     * mid-blink never leaves the time hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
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
     * Handles the playlist manager's results. A loaded or expanded playlist replaces ours, keeps
     * the current modes, is merged into the service and redrawn. When nothing was loaded, an
     * expand is requested. An expand error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old one. It is true when the service has no playlist or is on this same
                // playlist, in which case the new copy is pushed to it.
                boolean servicePlayingListIsChanging = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the swap, so the loaded playlist takes the user's current shuffle
                // and repeat choices instead of whatever was stored with it.
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist loadedPlaylist = Audio554102_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylists(playlist);

                    refreshList();
                    updateShuffleButton(currentShuffleMode());
                    updateRepeatButton(currentRepeatMode());
                    // Only a plain load saves again here. The expand request already asks the
                    // manager to save afterwards through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (servicePlayingListIsChanging) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from file, so the playlist is rebuilt from the resource
                // arrays through an expand request.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlayingListIsChanging = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                final Playlist loadedPlaylist = Audio554102_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylists(playlist);

                    refreshList();
                    updateShuffleButton(currentShuffleMode());
                    updateRepeatButton(currentRepeatMode());
                    if (servicePlayingListIsChanging) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh progress stops whether or not an expanded playlist came back.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws on
                // any other non-null string. Only ERROR_EXPANDING has an effect: it stops the
                // refresh progress that expandPlaylist started.
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the track the service is on.
    private void mergePlaylists(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. Callers have already assigned
        // newPlaylist to the playlist field, so the isEqualTo check below compares the service
        // list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service list differs, the new list is taken over only if it is the same
                // playlist as the service's. Otherwise the method returns before setPlaylist, and
                // the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds where the service is. Its list's current index is used if that slot
                    // still holds the item the service reports. If not, the reported item is
                    // looked up in the new list, first as an item and then by uri. For example, a
                    // service on index 4 whose item sits at index 6 after expansion moves the new
                    // list's current index to 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A result of -1 or out of range leaves the new list's current index as it was
                    // loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list copies the service's playback state, which saveListState later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no list, when its list equals the new one, or when the
            // same playlist was merged. In each of these cases the service switches to the new
            // list and starts again from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * On a background thread, this reconciles each playlist item's cache record with the file on
     * disk and with what the service is playing, and it redraws the list only when a record
     * changed. The activity field must be set before execute, because the task reads the
     * activity's playlist and services directly.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio554102 activity;

        @Override
        protected Boolean doInBackground(Object ... params)  {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made during the loop applies
                // only to the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // An item counts as playing only when the service plays this playlist;
                    // otherwise every item is compared with AudioItem.empty().
                    boolean playlistsConnected = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = playlistsConnected ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on each item, so the cancel issued in onStop ends the
                    // scan early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean itemIsPlaying = item.matches(audioItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A record marked cached loses the flag when caching is disabled,
                                // when it has no file name, or when its file is gone.
                                if (cacheItem.cached) {
                                    boolean itemFileExists = cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!itemFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemFileExists = cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (itemFileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items that are remote and not live
                                // streams are passed to the downloader.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playlistsConnected || !itemIsPlaying) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The playing item's record is overwritten with the live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves whatever was set above.
                            if (playlistsConnected && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run and no item counts as playing.
                    // continue skips the change flag when a cached file is still present or when
                    // the record is neither cached nor DOWNLOADED.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean itemFileExists = cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (itemFileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemFileExists = cacheEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (itemFileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled run, or one that changed nothing, leaves the list as drawn.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() { }
    }

    /**
     * Moves the seek bar and time label to the service position. While the service is playing, it
     * reposts itself one second later, and once playback stops it stops rescheduling. A position
     * of -1 is passed to the bar as is and shown as 0:00.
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
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isAdEnabled() {
        // Delegates to the static AdConfig shared by every instance.
        return sharedState.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio554102_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event": the fixed name lower-cased with a suffix added.
     */
    private static String getEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio554102_activity_title);

        // The music_controls stub is inflated with the music_controls layout. Passing NO_ID as the
        // inflated id leaves the inflated root with whatever id its layout gives it.
        final ViewStub padStub = (ViewStub) findViewById(R.id.music_controls);
        if (padStub != null) {
            padStub.setLayoutResource(R.layout.music_controls);
            padStub.setInflatedId(View.NO_ID);
            View pad = padStub.inflate();
            if (pad == null) {
                padStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet cached. Each control in the bar sends its clicks
        // to onClick.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when track info was showing or being fetched before the restart
        boolean restoringTrackInfo;

        // On a restart, this restores the info-dialog fields, the title, the refresh-progress
        // flags and expandability. A saved pending item means a fetch was under way, so track info
        // counts as being restored.
        if (state != null) {
            restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = state.getString("LastBad7Html");

            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefresh = state.getBoolean("NeedRefreshAction");

            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent launchIntent = getIntent();
        // The auto-play extra is read only on a fresh start (no saved state), so recreating the
        // activity after rotation does not start the track again.
        if (launchIntent != null && state == null) {
            autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is idle, an expandable playlist is loaded from file. The maximum age
        // is one day (86400000 ms = 24 × 60 × 60 × 1000), except that 0 is passed while track info
        // is showing or being restored. A non-expandable playlist is built here directly.
        if (!Audio554102_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554102_track_types,
                    R.array.Audio554102_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Builds the playlist from the four resource arrays in the fixed asset folder. Its
                // id is this class's name, the same id expandPlaylist gives, and its modes come
                // from the saved preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio554102/playlist_31";
                builder = builder.addTracks(this,
                        R.array.Audio554102_track_files,
                        R.array.Audio554102_track_titles,
                        R.array.Audio554102_track_descriptions,
                        R.array.Audio554102_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, the playlist arrives later through
            // PlaylistManagerReceiver. Only a fresh start recomputes expandability and
            // needRefresh, and an expansion already in progress shows the refresh progress.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio554102_track_types,
                        R.array.Audio554102_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio554102_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation, leaving -1 when there is no display.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive both tints from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A colour of -1 derives the primary tint from the toolbar theme's text colour; any other
     * value is used as is. Because -1 is also opaque white (0xFFFFFFFF), a pure white icon colour
     * is treated as a request to use the theme. The secondary tint starts equal to the primary and
     * is then derived from the theme text and the primary. When the theme id is 0, the fields keep
     * their previous values.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(this, themeResId);
                color = ThemeUtils.getControlColor(color);
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            color = ThemeUtils.getTextColor(this, themeResId);
            color = ThemeUtils.getSecondaryColor(color, primaryColor);
            secondaryColor = color;
        }

        // The primary tint goes to play, pause, prev, next, the title and both time labels; the
        // secondary tint goes to the shuffle and repeat indicators.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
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
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * -1 as the background colour leaves the bar's background unchanged; the icon colour is always
     * passed on to applyThemeColors.
     */
    @Override
    protected final void onToolbarColorsChanged(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColors(iconColor);
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE unless a bind is already live or requested,
     * registers each of the three local receivers if it is not registered yet, and refreshes the
     * control bar from whatever the service already reports.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track and error
        // broadcasts; onStop unregisters it.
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Runs when returning from the stopped state. When the manager last expanded the playlist it
     * is expanded again, and when the manager last saved it, it is reloaded with a one-day maximum
     * age. Any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus pmPlaylistStatus = Audio554102_PlaylistManager.getStatus(this);
            if (pmPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (pmPlaylistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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

        // Writes the scroll position, player state and current index on every pause, so
        // restoreListPosition can scroll back.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds, unregisters every receiver so no broadcast reaches a
     * stopped activity, stops the blinking, and collapses the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio554102_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bound or pending connection is unbound. bindRequested is reset so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Dropped so that the next updateControls and setTitle look them up again.
        titleView = null;
        seekBar = null;

        showTitleOnly();

        hideRefreshItem();
    }

    /**
     * Cancels any track-info fetch, then drops the pending item and the service reference before
     * the base class tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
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

    /**
     * Writes the same keys that onCreate reads back. The pending item is written only when one
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBad7Html);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise no offset
        // is written, and onCreate restores it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist built without tracks that carries the folder, source, modes and
     * id. It then starts an EXPAND request that names the four resource arrays to build tracks
     * from and asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR,
     * and the refresh progress started here stops in the receiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554102_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio554102/playlist_31";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();

        Audio554102_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554102_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554102_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554102_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554102_track_types);

        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * On first use this creates the adapter; after that it swaps the current playlist in. It then
     * restores the saved scroll position.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554102);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored on every refresh, so a loaded or expanded playlist returns to the row saved
        // before the refresh.
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // A pending auto-play starts only when the service is stopped, or paused on a different
        // playlist, so playback already under way is not interrupted. The request is cleared
        // either way.
        if (autoPlayIndex >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getEventName();
        getString(R.string.Audio554102_activity_title);
    }

    /**
     * Order matters. The playlist's current index is set first, then the whole playlist is handed
     * to the service, and only then is the play intent sent with the index. The method returns
     * when the adapter has no item at that index. Without a service reference, only the current
     * index changes.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (selectedItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Clearing titleView makes updateControls take the title from the service's
            // now-playing text.
            titleView = null;
            // When the connection has dropped, the same play intent is used to bind again.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * A named preference file that any component using the same name shares, unlike getPreferences
     * in the list-position methods, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, and stores
     * REPEAT_MODE with a synchronous commit. A toast appears only when text is given, so menu
     * choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String changeToast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (changeToast != null && changeToast.length() > 0) {
            showToast(changeToast);
        }
    }

    /**
     * Shuffling reorders this playlist. The service's list is reshuffled only when hasSameOrder
     * reports an order different from ours. When both fields refer to one object, that object was
     * already shuffled just above.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String changeToast) {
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
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (changeToast != null && changeToast.length() > 0) {
            showToast(changeToast);
        }
    }

    /**
     * The saved preference comes first. The fallbacks to the playlist, then the service, then OFF
     * apply only when getPrefs returns null, because savedRepeatMode otherwise always yields a
     * value (OFF by default).
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode: saved preference, playlist, service, then SEQUENTIAL when
     * there are no preferences.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * Stored under PLAYLIST_MODE with SEQUENTIAL as the default; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        return shuffleMode;
    }

    /**
     * Reads the activity-private preferences written by saveListState. It scrolls to row 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        // Uses the first fully visible row. NO_POSITION, for example with an empty list or nothing
        // fully visible, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }

        prefsEditor.putInt("listIndex", listIndex);
        if (playlist != null) {
            // playerState is assumed non-null whenever a playlist exists.
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        prefsEditor.commit();
    }

    /**
     * Shows share always in the bar with the share icon, or removes it. The refresh item is kept
     * only when needRefresh is set, and a progress request made before the menu existed is
     * honoured here. The result comes from the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here, so showRefreshItem and hideRefreshItem can work only after
        // the menu is built.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio entries that match the current modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on", and an unrecognised repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                boolean isOn = (currentShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
                int shuffleID = isOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;

                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleID);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatID;
                Playlist.RepeatMode repeatMode = currentRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        repeatID = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatID = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        repeatID = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem repeatItem = repeatSubMenu.findItem(repeatID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // -1 means no current track, and a toast says so instead of scrolling.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Saves the scroll position before expanding, so refreshList can return to the same
            // row when the expanded playlist arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio554102_activity_title);

                handled = true;
                break;
            }
            // Repeat choices need a playlist; without one, handled stays false and the base class
            // receives the item.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Prefers the service's now-playing text when it has a track, skipping empty text and
            // the no_track string, and appends the uri of a remote item. Without a service track
            // it describes the playlist's current item, and an empty result falls back to the app
            // name. For example, now-playing "Song" on a remote item shares listening_to("Song"),
            // a space, then the uri.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;

                break;
            }
            // Shuffle choices leave handled false, so the base class's onOptionsItemSelected also
            // runs for them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Asks the service to stop, if connected; the item counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both service and playlist exist and isSamePlaylist matches. The service
     * receiver, the control bar and prev/next all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Group ids carry the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * item ids carry the row index, which onContextItemSelected reads back. The ringtone entry
     * also needs a telephony device, and no entry is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (isPhone()) {
                    menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int itemIndex = item.getItemId();
        // An item id of -1 carries no row, so such an item goes straight to the base class.
        if (itemIndex != -1) {
            int id = item.getGroupId();
            switch (id) {
                case 1: { // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            // The group id doubles as the ringtone type code 1, 2 or 3 that
                            // requestRingtonePermission switches on. When settings cannot be
                            // written yet, the write-settings dialog comes first.
                            requestRingtonePermission(item.getGroupId(), itemIndex);
                        }
                        else {
                            requestSettingsPermission(item.getGroupId(), itemIndex);
                        }
                    }
                    break;
                }
                case 2: { // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(item.getGroupId(), itemIndex);
                        }
                        else {
                            requestSettingsPermission(item.getGroupId(), itemIndex);
                        }
                    }
                    break;
                }
                case 3: { // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(item.getGroupId(), itemIndex);
                        }
                        else {
                            requestSettingsPermission(item.getGroupId(), itemIndex);
                        }
                    }
                    break;
                }
                case 4: { // Share
                    if (shareAllowed) {
                        // A share needs both a playlist and an item at the row. Each missing one
                        // gets its own toast, and describeItem's empty result falls back to the
                        // app name.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem subjectItem = playlist.getItem(itemIndex);
                            if (subjectItem != null) {
                                String subject = describeItem(subjectItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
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
                }
                // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
                // fetch.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(itemIndex);
                        if (trackInfoItem != null) {
                            pendingItem = trackInfoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // For a remote item that is not a live stream, this builds a PLAY intent carrying
                // the track index, the playlist id, the manager prefix and a PendingIntent that
                // reloads the saved playlist. Fresh request codes keep these PendingIntents from
                // replacing others. The cache service fires the play intent after the download.
                // Without a cache connection, the same request goes out as a DOWNLOAD intent with
                // autoplay set.
                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist startPlaylist = playlist;
                            String title = currentItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                            if (startPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", startPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX", Audio554102_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent = Audio554102_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(currentItem.uri, false, true, pendingPlayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", currentItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio554102_activity_title);
                            } else {
                                Toast.makeText(Audio554102.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download of a remote, non-live item, directly when the cache service is
                // bound or through a DOWNLOAD intent without autoplay otherwise.
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }

                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens, though the
                // item still counts as handled.
                case 13: { // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: { // Play
                    playTrack(itemIndex);

                    getEventName();
                    getString(R.string.Audio554102_activity_title);

                    handled = true;
                    break;
                }
                // Group 15 behaves exactly like group 14.
                case 15: { // Play
                    playTrack(itemIndex);

                    getEventName();
                    getString(R.string.Audio554102_activity_title);
                    handled = true;

                    break;
                }
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; other rows are ignored.
                case 16: { // Pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the playing row, this seeks the service to 0 and clears the stored progress.
                // For any other row, only the cached progress is cleared, which needs the cache
                // service. The list redraws when something was reset.
                case 18: { // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the item's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19: { // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(audioItem.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unrecognised groups return the base result at once, bypassing handled.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            handled = true;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Without write-storage permission, this records the pending request and shows a rationale
     * dialog when the platform asks for one, or requests permission directly, then returns. The
     * request code is the ringtone type, so onRequestPermissionsResult can tell the three kinds
     * apart. When permission is already granted, the sound is set at once and the pending pair is
     * cleared.
     */
    private void requestRingtonePermission(final int ringtoneType, final int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingPermissionType = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code comes from the field set at method
                                        // entry, not from the parameter.
                                        ActivityCompat.requestPermissions(Audio554102.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }

        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code sets
        // nothing.
        switch (ringtoneType) {
            case 1: { // Ringtone
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: { // Notification
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: { // Alarm
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener actionListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, and the sound is set only
     * when the first result is granted. An empty result array counts as denied. Other codes go to
     * the base class, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Records the pending request and offers to open the system write-settings screen for this
     * package. The answer returns through onActivityResult under SETTINGS_PERMISSION_REQUEST.
     * Declining or cancelling clears the pending pair.
     */
    private void requestSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingPermissionType = itemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Clears the task and pending item at once, then posts to the main thread to remove the
     * progress dialog, fill the info fields and show the info dialog. Artist, album and year are
     * set blank on both paths, and the description comes from the item.
     */
    private void loadTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared with the empty instance by reference. A non-empty ShoutcastInfo
                    // adds the current song under the item title and a block of status, listener,
                    // peak, maximum and bitrate lines.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // For example, title "Radio" and song "Tune" give "Radio", a blank
                            // line, then "Tune". An empty song title leaves the item title alone.
                            trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online string and zero selects offline;
                        // each following value sits on its own line.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from the last failed one. A stream whose url failed
     * before skips the network query and shows only its own fields.
     */
    private boolean isNewStatus(String status) {
        return (status != null && !status.equals(lastBad7Html));
    }

    /**
     * showDialog builds each managed dialog once through onCreateDialog and calls onPrepareDialog
     * on every show. The fetch for the info dialog is therefore started in onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * The progress dialog's cancel listener stops the fetch and removes the dialog, so the next
     * show builds a new one. The info dialog inflates trackInfoView at each creation and clears
     * showingTrackInfo when it is closed by OK or cancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task is running; a cancel after the task has ended
                        // changes nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_SHOW_TRACK_INFO: {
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
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // A local copy, because the callbacks run later, after the field may have been
                // cleared or replaced.
                final AudioItem currentItem = pendingItem;
                if (currentItem != null) {

                    // Live streams query stream metadata, but only for a url that has not failed
                    // before. onError records the url only for codes -3 and -1.
                    if (currentItem.type.isLiveStream()) {
                        if (isNewStatus(currentItem.uri)) {
                            pendingItem = currentItem;

                            MetadataTask.LoadCallback shoutcast7HtmlCallback = new MetadataTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo shoutcastInfo) {
                                    loadTrackInfo(currentItem, shoutcastInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    if (code == -3 || code == -1) {
                                        lastBad7Html = url;
                                    }
                                }
                            };

                            MetadataTask metadataTask = new MetadataTask(shoutcast7HtmlCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(currentItem.uri);
                        } else {
                            // A stream whose url failed before goes straight to the info dialog
                            // without stream data.
                            loadTrackInfo(currentItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Files and assets are read for tags. The callback clears the task and
                        // item, then on the main thread uses the tag's title, artist, album and
                        // year when the tag title is non-empty, and the item title with blanks
                        // otherwise.
                        pendingItem = currentItem;

                        TrackInfoCallback mp3TagCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo tagInfo) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            if (tagInfo != null && tagInfo.title.length() > 0) {
                                                trackInfoTitle = tagInfo.title;
                                                trackInfoArtist = tagInfo.artist;
                                                trackInfoAlbum = tagInfo.album;
                                                trackInfoYear = tagInfo.year;
                                            } else {
                                                trackInfoTitle = currentItem.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                            }

                                            trackInfoShoutcast = "";
                                            trackInfoDescription = currentItem.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened as file descriptors under the playlist's folder, or
                        // the fixed folder when there is no playlist; a null or empty folder uses
                        // the bare name. For example, folder Audio554102/playlist_31 and uri
                        // track1.mp3 open Audio554102/playlist_31/track1.mp3.
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(mp3TagCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetFileName = currentItem.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : "Audio554102/playlist_31";
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFileName = assetFolder + "/" + assetFileName;
                                }
                                assetInfoTask.execute(getAssets().openFd(assetFileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(mp3TagCallback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(currentItem.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch. The progress dialog is
                    // removed by a posted runnable, which runs after this method returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            // Fills the info view from the stored fields. Each optional section (artist, album,
            // year, stream data, description) shows its heading, separator and text only when its
            // text is non-empty, and hides all three otherwise. An empty title shows
            // track_has_no_title.
            case DIALOG_SHOW_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descSeparator = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descTitle != null) {
                            descTitle.setVisibility(View.VISIBLE);
                        }
                        if (descSeparator != null) {
                            descSeparator.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the new text
                            // gives the view a height to scroll within. It restores the offset
                            // saved before a restart, or 0 for a new fetch.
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
                        if (descTitle != null) {
                            descTitle.setVisibility(View.GONE);
                        }
                        if (descSeparator != null) {
                            descSeparator.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * After the write-settings screen, a granted permission resumes the stored request through the
     * storage-permission step, which may ask again. A denial clears the pending pair. The base
     * class sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPermissionType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhone() {
        boolean isPhone;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }
        else {
            isPhone = false;
        }

        return isPhone;
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and a phone device for the ringtone type. The first failed check shows its own
     * toast. On success it starts SetRingtoneService with the item, the playlist folder and the
     * type; notification and alarm sounds are allowed on devices without telephony.
     */
    private void setAsRingtone(int selectedItemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(selectedItemIndex) ? playlist.getItem(selectedItemIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean isPhone = isPhone();
                        boolean ringtoneSelected = (ringtoneType == RingtoneManager.TYPE_RINGTONE);
                        if (isPhone || !ringtoneSelected) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException; every
     * caller in this class passes one of those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String contentTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                contentTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                contentTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                contentTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return contentTypeName;
    }

    /**
     * Storage counts as available only when its state is exactly MEDIA_MOUNTED, so a read-only
     * mount fails the check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A title with extras becomes "Title (artist, album, year)", listing only the non-empty parts.
     * For example, title "Song", artist "A" and album "B" give "Song (A, B)". Remote items get a
     * space and the uri appended. Without a title, the uri alone is used. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String content = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // With only album and year the result is "Song (B, 2001)", and with only year it
                // is "Song (2001)".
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

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                content = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    content = item.uri;
                }
            }
        }

        // A null item, or one with neither title nor uri, yields an empty string, which both share
        // paths replace with the app name.
        return content.length() > 0 ? getString(R.string.listening_to, content) : content;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int vid = view.getId();
            // Play hands our playlist to the service and starts its current index, which may be
            // -1, or index 0 without a playlist. Nothing happens until the service is connected.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio554102_activity_title);
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh action view if the menu exists. Otherwise it sets startProgressWhenReady
     * so onCreateOptionsMenu starts the progress later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not show progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call. When the service is missing or on another
     * playlist, it resets the bar to a disabled, empty state with the no_track title and redraws
     * the list. Otherwise it sets the bar's range, position and times, starts the progress updater
     * while playing, and installs a listener that seeks on user drags.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTitle(getString(R.string.no_track));
                showTitleOnly();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service only when no title view is cached, no
                    // status text exists, or the text still reads no_track. An error message or
                    // blank set by the receiver is therefore kept while the view stays cached.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Duration is read again for the label, and -1 is shown as 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. setProgress calls from this class arrive with
                        // fromUser false and are ignored. When the service is on another playlist,
                        // only the label follows the drag.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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

                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * maxAge is passed to the manager in milliseconds: one day from onCreate and onRestart, or 0
     * while track info is involved.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.action.LOAD", null, this, Audio554102_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes our playlist in the manager's static slot before starting the save, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.action.SAVE", null, this, Audio554102_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio554102_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause while active and play otherwise. Active also requires the service to be on this
     * playlist, so playback of another list shows play here.
     */
    private void setPlayPauseVisible(boolean active) {
        active = active && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle keeps the current drawable and tints it with the primary colour. Sequential and
     * unrecognised modes reset the shuffle icon and use the secondary tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and the other modes use the plain repeat icon.
     * OFF and unrecognised modes take the secondary tint, ALL_TRACKS and ONE_TRACK the primary.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tint = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    // The next setColorFilter call replaces this filter, so primaryColor is the
                    // tint that shows.
                    repeatButton.setColorFilter(tint);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored. Otherwise the one cached toast gets the new text and is
     * shown again.
     */
    private void showToast(final String message) {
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
     * The total-time view is looked up once and cached; nothing is written if the layout lacks it.
     */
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
     * The text is stored in statusText even when no title view exists, so it is still saved and
     * compared later.
     */
    private void setTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Needs both the blinker and the time view. Stopping and then forcing VISIBLE guarantees the
     * label is not left hidden mid-blink.
     */
    private void showTitleOnly() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ignores every broadcast while the service plays another playlist. For STATE_CHANGED, the
     * state extra must name a PlaybackState constant, because valueOf throws otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Shows pause, a 0:00 position and the service's title while a track gets
                    // ready.
                    case Preparing: {
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        showTitleOnly();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // updateControls reads duration and position again and restarts the updater,
                    // because the new track may have a different length.
                    case Playing: {
                        updateControls();

                        setPlayPauseVisible(true);
                        showTitleOnly();
                        break;
                    }
                    // Shows play and starts the blinking time display.
                    case Paused: {
                        setPlayPauseVisible(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    // Resets the position, shows play, stops the blinking, and blanks the title
                    // unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        showTitleOnly();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Redraws the list after every state change, so the row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTitle(trackTitle);
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals((action))) {
                // The error text replaces the title until the next title update.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }
}
