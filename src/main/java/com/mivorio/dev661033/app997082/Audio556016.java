/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and steers a bound AudioService by sending it start-service intents while following
 * its progress through local broadcasts. The playlist is either built at once from resource arrays
 * or, when expandable, loaded, expanded and saved by Audio556016_PlaylistManager, which hands it
 * back through a static current-playlist slot plus a broadcast. onStart binds the service and
 * registers three local receivers, and onStop saves the list, unbinds and unregisters them, so
 * most UI refresh paths run only between those two calls. Shared state lives in the playlist and
 * audioService fields, while repeat and shuffle modes persist in a private SharedPreferences file.
 * Track info runs through managed dialogs: a context-menu choice sets pendingItem, preparing the
 * progress dialog starts a background task, and its callback posts the result dialog.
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
 * Doubles as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback, so PlaylistAdapter receives this activity in several constructor roles.
 */
public class Audio556016 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop; it reads the action but changes no activity state.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

	}

	/**
	 * Follows AudioService broadcasts for state, position, now-playing text, track change and
	 * errors, registered in onStart with the filter built there.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped so that playback started from a
            // different screen doesn't move this screen's seek bar or title; until the service is
            // bound isCurrentPlaylistPlaying returns false, so these broadcasts are dropped too.
            boolean sameListPlaying = isCurrentPlaylistPlaying();
            if (!sameListPlaying) return;

            if ("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so senders must put an
                // exact PlaybackState constant name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed time; the
                        // Playing, Preparing and Stopped branches call resetBlink, which stops the
                        // timer and makes the time visible again.
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads duration and position and re-posts
                        // progressUpdater, which is what keeps the seek bar moving once playback
                        // starts.
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    case Preparing:
                        // A new track is being prepared, so its position is not known yet; the bar
                        // and time restart at zero and the pause button is shown ahead of actual
                        // playback.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast arriving later looks the
                        // view up again rather than skipping the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        // Blanks the title unless it already shows the no_track placeholder, so a
                        // stopped player keeps no stale track name but a placeholder is not
                        // replaced by an empty line.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rebinding every row lets the adapter redraw rows from the playlist's updated
                // state; recyclerView is assumed set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position shares units with the seek bar's max, which refreshPlaybackUi
                    // takes from getDuration; TimeFormatter turns it into the elapsed-time label.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app997082.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track placeholder instead of a blank title.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // While the service is stopped, a non-empty text is dropped unless the
                        // placeholder is showing, matching the title clearing done in the Stopped
                        // branch above.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev661033.app997082.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title; an error broadcast without
                // text leaves the current title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
	
	}

    /**
     * Handles Audio556016_PlaylistManager broadcasts; the loaded or expanded list is not in the
     * intent but read from the manager's static current playlist, which must already hold it when
     * the broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // use the loaded playlist now, and update the service if it is playing our list
                boolean sameListPlaying = false;
                if (audioService != null) {
                    sameListPlaying = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // Modes are read before the field changes; because the saved preferences default
                // to OFF and SEQUENTIAL, the user's stored choice overrides whatever modes the
                // loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio556016_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service keep its current track when it plays the same list, before
                    // the view and the preferences-driven icons are refreshed.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list straight back through the manager's SAVE
                    // action with the modes applied above.
                    savePlaylist();
                    if (sameListPlaying) {
                        // audioService is non-null here because sameListPlaying starts false and
                        // is only set inside the non-null check; resumePosition is zeroed so the
                        // swapped list does not resume at an old offset.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();

                    // A paused service starts the blink timer, as in the Paused case of
                    // AudioServiceReceiver.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // stored playlist doesn't exist or is too old. Expand.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // use the expanded playlist now, and update the service if it is playing our list
                boolean sameListPlaying = false;
                // Same ownership test as the PLAYLIST_LOADED branch, again done before playlist is
                // replaced.
                if (audioService != null) {
                    sameListPlaying = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio556016_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameListPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Runs whether or not a list was returned, so the refresh indicator started by
                // expandPlaylist stops in either case.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // ERROR_EXPANDING stops the refresh indicator and then falls through
                            // to the ERROR_LOADING break; loading and saving errors change nothing
                            // on screen.
                            stopRefreshAnimation();
                        case ERROR_LOADING:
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

    /**
     * Posted through handler from onPrepareDialog when an asset cannot be opened, so the toast
     * naming the item's uri is shown from the handler's thread.
     */
    private class AssetErrorRunnable implements Runnable {
        private final Audio556016 activity;
        private final AudioItem item;

        private AssetErrorRunnable(Audio556016 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            String message = activity.getString(R.string.error_could_not_get_asset_metadata, item.uri);
            activity.showToast(message);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pendingItem; dismissDialog throws
     * IllegalArgumentException for a dialog id never shown through showDialog, and that case is
     * ignored.
     */
    private class DismissDialogRunnable implements Runnable {
        private final Audio556016 activity;
        private DismissDialogRunnable(Audio556016 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                activity.dismissDialog(DIALOG_TRACK_INFO_PROGRESS);
            } catch (IllegalArgumentException ignored) {
            }

        }
    }

    /**
     * Bridges MetadataTask, used for live streams, to the activity: success goes to
     * onMetadataLoaded and selected failures mark the stream url.
     */
    private class MetadataLoadCallback implements MetadataTask.LoadCallback {
        private final Audio556016 activity;
        private final AudioItem item;

        private MetadataLoadCallback(Audio556016 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(ShoutcastInfo info) {
            activity.onMetadataLoaded(item, info);
        }

        @Override
        public void onError(String url, int code) {
            // Codes -3 and -1 store the url in lastBadHtml; isNewHtml then returns false for it,
            // so the next info request for that stream skips the network task and shows the item's
            // own data.
            if (code == -3 || code == -1) {
                activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Receives results from AssetInfoTask or FileInfoTask for non-stream items and moves them into
     * the track-info fields.
     */
    private class TrackInfoResultCallback implements TrackInfoCallback {
        private final Audio556016 activity;
        private final AudioItem item;

        private TrackInfoResultCallback(Audio556016 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo result) {
            // Clearing metadataTask and pendingItem at once means onSaveInstanceState no longer
            // stores GettingTrackInfo, so a rotation after this point does not start the fetch
            // again.
            activity.metadataTask = null;
            final AudioItem item = this.item;
            // An empty or missing title falls back to the item's title; for example a null result
            // gives item.title with empty artist, album and year, and the description always comes
            // from the item.
            final String title = result != null && result.title != null && result.title.length() > 0 ? result.title : item.title;
            final String artist = result != null ? result.artist : "";
            final String album = result != null ? result.album : "";
            final String year = result != null ? result.year : "";
            final String description = item.description;
            activity.pendingItem = null;
            // The dialog steps are posted to handler, created with the activity, so they run on
            // its thread whatever thread delivers this callback.
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // removeDialog discards the managed progress dialog instead of only hiding
                        // it, so it is not restored after a later configuration change.
                        activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                        activity.trackInfoTitle = title;
                        activity.trackInfoArtist = artist;
                        activity.trackInfoAlbum = album;
                        activity.trackInfoYear = year;
                        // Track info from files carries no stream statistics, so the shoutcast
                        // section is emptied and onPrepareDialog hides it.
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * the player's state, off the main thread; doInBackground returns whether anything changed so
     * onPostExecute can rebind rows. The activity field must be set before execute, since
     * doInBackground reads it first.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        Audio556016 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean change = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so matches() can be called without a null check and no row is
                    // treated as current.
                    boolean sameListPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameListPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null ) continue;
                        String uri = item.uri;

                        boolean isCurrentItem = item.matches(currentItem);

                        // Items unknown to the cache service are skipped in this block, and only
                        // the playback-state updates further down can touch them.
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // A cached flag is cleared when caching is off or the file is
                                // gone, for example after storage was wiped outside the app.
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    change = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                change = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued remote items are started only when auto-download is on, and
                            // live streams are excluded because they have no end to download.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)) {
                                // PLAYING or STREAMING left on a row that is no longer the
                                // service's current track is turned into STOPPED.
                                if (!sameListPlaying || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    change = true;
                                }
                            }
                        }

                        // The current row mirrors the service: STREAMING or PLAYING while playing,
                        // PAUSED while paused; a stopped service leaves the stored state as it is.
                        if (sameListPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                change = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                change = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, since no item can be
                    // known as current.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null ) continue;
                        String uri = item.uri;

                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    change = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                change = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return change;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean update = (Boolean) result;
            // onStop cancels cacheTask, so a result arriving after that does not touch the list.
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Shared by every instance of this activity because it is static; isAdEnabled asks it with the
     * key "none".
     */
    private static MivorioActivity.AdConfig helper = new MivorioActivity.AdConfig();

	private static boolean enabled = true;

    @Override
    protected final boolean isAdEnabled() {
        return helper.isEnabled(this, "none");
	}

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from a string-array resource instead of code, so its order and
        // content are set in resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio556016_activity_title);
	}

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds controls and list, restores state from the bundle, then either asks the playlist
     * manager to load a stored list or builds one at once from resource arrays; binding and
     * receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio556016_activity_title);
        ViewStub extraStub = (ViewStub)findViewById(R.id.music_controls);
        // The music_controls layout is inflated into the stub; if inflate returns nothing the stub
        // is hidden so no empty space remains.
        if (extraStub != null) {
            extraStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the root of music_controls keep its own id.
            extraStub.setInflatedId(View.NO_ID);
            View inflatedView = null;
            inflatedView = extraStub.inflate();
            if (inflatedView == null) {
                extraStub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are cached because setPlayPauseVisible toggles them often;
        // prev, next and the indicators only need listeners, so missing views are just skipped.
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
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // recyclerView is not null-checked here, so the audio_main layout must contain
        // R.id.recycler; setHasFixedSize tells RecyclerView that item changes do not resize it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks themeId as unset; it is filled once from AppInfo and later passed to
        // AppInfo.getAppName for share text.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        // true while track info is shown or still being fetched
        boolean trackInfoActive;
        // trackInfoActive ends up true when track info was on screen, or still being fetched, at save
        // time.
        if (savedInstanceState != null) {
            // A restored pendingItem means a fetch was under way, so trackInfoActive becomes true
            // even when no dialog was showing.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text only when one was saved, since setTrackTitle also
            // overwrites statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start; after a rotation the bundle exists and the
        // track is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // check if loading / expansion is already in progress
        if (!Audio556016_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio556016_track_types, R.array.Audio556016_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoActive) {
                    maxAge = (long) 1000 * 60 * 60 * 24; // 1 day
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no manager broadcast involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio556016/playlist_20";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio556016_track_files,
                        R.array.Audio556016_track_titles,
                        R.array.Audio556016_track_descriptions,
                        R.array.Audio556016_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                // The class name is used as the playlist id, the same id expandPlaylist sets, so
                // lists from both paths can be matched as one playlist by isSamePlaylist.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the list; only on a fresh
            // start are the expandable and refresh flags recomputed, since a restored bundle
            // already carries them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio556016_track_types, R.array.Audio556016_track_files);
            }
            if (Audio556016_PlaylistManager.isExpanding(this)) {
                // keep the refresh indicator running during expansion
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // The display rotation is recorded at creation time; a missing display leaves rotation at
        // -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Sets the tint for the controls: -1 derives the primary colour from the toolbar theme's text
     * colour, any other value is used as given, and the secondary colour is computed from the
     * primary.
     */
    private void applyThemeColors(int color) {
        int theme;
        if (color == -1) {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTextColor(this, theme));
            }
        } else {
            primaryColor = color;
        }

        // Secondary starts equal to primary and changes only when a toolbar theme attribute is
        // found.
        secondaryColor = primaryColor;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, theme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    /**
     * dark == -1 keeps the controls' background unchanged; light is passed through, where -1 again
     * means derive from the theme.
     */
    @Override
    protected final void onToolbarColorsChanged(int dark, int light) {
	    if (dark != -1) {
            controlsColor = dark;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(light);
    }

    /**
     * Reads the player type, binds AudioService once, registers the three local receivers and
     * refreshes the controls; onStop undoes the binding and registrations.
     */
    @Override
	public void onStart() {
		super.onStart();

        PlayerType type = PodcastPreferences.getPlayerType(this);
        playerType = type;

        // bindRequested blocks a second bindService while the first is still connecting, since
        // serviceBound turns true only in onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev661033.app997082.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are nulled in onStop, so each start builds and registers fresh ones for the
        // same actions.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app997082.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle controls unless a service is already known; onServiceConnected calls this
        // again once the binding completes.
        refreshPlaybackUi();
	}

	/**
	 * On return from the background an expandable list is refreshed: EXPANDED status re-runs the
	 * expansion and SAVED reloads the stored file with a one-day limit of 86,400,000 ms.
	 */
	@Override
	protected void onRestart() {
	    super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio556016_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = (long)1000*60*60*24; // 1 day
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
        // Stores the scroll position and current track so restoreListPosition can scroll back on
        // the next refresh.
        saveListPosition();
        configurationRetained = false;
	}

    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
	public void onStop() {
		super.onStop();

        // Skips saving while the manager is saving or expanding, so two writes of the playlist
        // file do not overlap.
        if (playlistExpandable && !Audio556016_PlaylistManager.isSavingOrExpanding(this)) {
            // save the playlist only if the playlist manager isn't already saving or expanding it
            savePlaylist();
        }
        // Cancelling with true allows interruption, and onPostExecute's isCancelled check keeps a
        // late result from rebinding rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds also when only bindRequested is set, because bindService was called even if
        // onServiceConnected has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped here; setTrackTitle and refreshPlaybackUi look them up again
        // when the screen returns.
        trackTitleView = null;
        seekBar = null;

        // Stops the blink timer and leaves the time visible, so a paused track does not resume
        // blinking in a hidden state.
        resetBlink();

        stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
        // Cancels any running info fetch; pendingItem and audioService are cleared so callbacks
        // arriving later find no item and no service.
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
        // Set when the activity is about to be recreated for a configuration change, and reset to
        // false in onPause.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate; GettingTrackInfo is written only while a
        // fetch is pending.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing and its view exists;
        // otherwise onCreate reads the default 0.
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
	 * Seeds the manager's static slot with an empty list carrying folder, modes and id, then asks
	 * the service to fill it from the resource arrays and save the result to the JSON file;
	 * PLAYLIST_EXPANDED or ERROR follows.
	 */
	private void expandPlaylist() {
        String filename = "Audio556016_playlist.json";
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio556016_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio556016/playlist_20";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = getClass().getName();
        // build() here has no tracks added, so the manager starts from an empty list with the
        // right folder and id.
        Audio556016_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio556016_track_files);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio556016_track_titles);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio556016_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio556016_track_types);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
        // SAVE_AFTER_EXPANDING makes the manager write the expanded list itself, so the receiver's
        // EXPANDED branch does not save again.
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position and runs any pending auto-play once.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio556016));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // AutoPlayTrack is consumed once: it plays only when the service is stopped or paused
            // on a different list, so a track already playing from this list is not restarted.
            // Example: AutoPlayTrack 3 with a stopped service plays row 3 and resets the field to
            // -1.
            if (autoPlayTrack >= 0) {
                boolean sameListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameListPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean sameListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameListPlaying)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored before playTrack is called.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        getEventPrefix();
        getString(R.string.Audio556016_activity_title);
    }

    /**
     * Marks the index as current, takes the item from the adapter and, if a service is bound,
     * hands it this playlist and starts the play action with the index; without a service only the
     * index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem current = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            current = adapter.getItem(index);
        }
        if (current != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            // resumePosition 0 and auto-resume off make the chosen track start from the beginning.
            audioService.setAutoResume(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", index);
            startService(play);
            trackTitleView = null;
            // If the service is not bound yet the play intent also binds it, and
            // onServiceConnected refreshes the controls later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Player settings live in a named private file, separate from the activity preferences that
     * hold the scroll position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app997082.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores the mode
     * name synchronously with commit, and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffles the local list, then shuffles the service list only if its order differs from the
     * local one; when the service holds the same object, as after onServiceConnected adopts it,
     * hasSameOrder is true and the list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean toShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (toShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Prefers the saved preference, then the playlist, then the service, then OFF; because the
     * saved value defaults to OFF, the later steps run only if prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * valueOf throws if the stored name no longer matches a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses the activity's own preferences file, the same one saveListPosition writes; a missing
     * value scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * When no row is completely visible, NO_POSITION is stored as 0 so a later restore does not
     * scroll to -1.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareMenuAllowed keeps the share action pinned to the toolbar with its icon; otherwise
        // the item is removed.
        if (shareMenuAllowed) {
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
        // The refresh item exists only for expandable lists; if an expansion started before the
        // menu existed, startProgressWhenReady makes the indicator start now.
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
        // Checks the radio item that matches the current shuffle mode each time the menu opens,
        // since the mode can change from the toolbar icons.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu shuffleMenu = subMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem check = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu repeatMenu = subMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                // Unknown repeat modes fall back to checking the off item.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion so the rebuilt list can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio556016_activity_title);
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Text comes from the service's now-playing text wrapped in listening_to, plus the
                // uri for remote tracks; a remote track with a placeholder title gives just the
                // uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Shuffle choices leave handled false, so the base class still receives the item after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one nothing changes and the base class
                // handles the item.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

    /**
     * True when the service is bound and holds a list that isSamePlaylist matches with this one,
     * whether or not it is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Each entry uses the row position as its item id and the action as its group id, which
	 * onContextItemSelected decodes again.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
    		// The ringtone option is offered only when hasTelephony reports a phone radio.
    		if (ringtonesEnabled && hasTelephony()) {
				menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
            if (notificationSoundAllowed) {
                menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
    		if (shareAllowed) {
				menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * Remember which sound action and row wait for a permission answer; -1 means none is pending.
     */
    private int pendingRequestArg = -1;
    private int pendingRequestCode = -1;
	
	/**
	 * Decodes the group id as the action and the item id as the row; NO_POSITION or an unknown
	 * group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        int group = item.getGroupId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (group) {
            case STREAM_CACHE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem largeItem = playlist.getItem(position);
                    if (largeItem != null && largeItem.isRemote() && !largeItem.type.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent distinct from earlier ones,
                        // since PendingIntents with equal request code and intent are reused with
                        // their old extras.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = largeItem.title;
                        Intent autoplay = new Intent("com.mivorio.dev661033.app997082.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoplay.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", position);
                        autoplay.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            autoplay.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_ID", list.id);
                        }
                        autoplay.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio556016_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplay.putExtra("com.mivorio.dev661033.app997082.extra.TITLE", title);
                        }

                        // The nested load intent lets the service reload the saved playlist file
                        // before autoplaying once the download ends.
                        Intent loadIntent = Audio556016_PlaylistManager.createLoadIntent(this, "Audio556016_playlist.json");
                        autoplay.putExtra("com.mivorio.dev661033.app997082.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, autoplay, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carries the uri, the autoplay flag and the
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(largeItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", largeItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio556016_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CACHE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem largeItem = playlist.getItem(position);
                    // Only remote, non-live items can be cached; a manual cache request does not
                    // autoplay.
                    if (largeItem != null && largeItem.isRemote() && !largeItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(largeItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI",
                                    largeItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case STOP_CACHE_MENU_GROUP:
                if (playlist != null && cacheService != null) {
                    AudioItem largeItem = playlist.getItem(position);
                    if (largeItem != null) {
                        cacheService.cancelDownload(largeItem.uri);
                    }
                }
                break;
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the fetch.
                        pendingItem = trackInfoItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case RINGTONE_MENU_GROUP:
			    if (ringtonesEnabled) {
                    // Writing system settings is checked first, and requestRingtoneWithPermission
                    // then checks storage permission, so both grants are needed before setAsSound
                    // runs.
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(RINGTONE_MENU_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_MENU_GROUP, position);
                    }
				}
				break;
			case DELETE_MENU_GROUP:
				if (playlist != null) {
                    AudioItem largeItem = playlist.getItem(position);
                    if (largeItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(largeItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app997082.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app997082.extra.FROM_URI", largeItem.uri);
                            startService(deleteIntent);
                        }
					}
				}
				break;
            case PRACTICE_MENU_GROUP:
                playTrack(position);
                getEventPrefix();
                getString(R.string.Audio556016_activity_title);
                break;
            case PLAY_MENU_GROUP:
                playTrack(position);
                getEventPrefix();
                getString(R.string.Audio556016_activity_title);
                break;
            case PAUSE_MENU_GROUP:
                // Pause applies only when the row is the current track of the list the service
                // holds; other rows are ignored.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case STOP_MENU_GROUP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the current track the service seeks to 0 and the stored progress is cleared; for
            // another row only the stored progress is cleared, and rows are rebound after either
            // change.
            case RESET_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setItemProgress(playlist.getUri(position), 0);
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case NOTIFICATION_SOUND_MENU_GROUP:
			    if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(NOTIFICATION_SOUND_MENU_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_MENU_GROUP, position);
                    }
				}
				break;
			case ALARM_SOUND_MENU_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(ALARM_SOUND_MENU_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_MENU_GROUP, position);
                    }
                }
				break;
			case SHARE_MENU_GROUP:
			    // Shares the selected row, falling back to listening_to with the app name when the
			    // item gives no text.
			    if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String text = buildNowPlayingText(currentItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                return super.onContextItemSelected(item);
		}
		// Handled groups return true even when a precondition stopped the action.
		return true;
	}
	
	/**
	 * Context-menu group ids; the ringtone, notification and alarm values also serve as permission
	 * request codes in onRequestPermissionsResult.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
	private static final int ALARM_SOUND_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int STREAM_CACHE_MENU_GROUP = 11;
	private static final int CACHE_MENU_GROUP = 12;
	private static final int STOP_CACHE_MENU_GROUP = 13;
	private static final int PRACTICE_MENU_GROUP = 14;
	private static final int PLAY_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int RESET_MENU_GROUP = 18;
	private static final int DELETE_MENU_GROUP = 19;

	private static boolean isExternalStorageMounted() {
		// True only when external storage is mounted read-write.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * Request WRITE_EXTERNAL_STORAGE permission if necessary, then set the sound.
     * @param requestCode one of the ringtone, notification sound or alarm sound menu groups
     * @param position index of item in playlist to be set as a sound
     */
    private void requestRingtoneWithPermission(int requestCode, int position) {
        // The request is stored first so that the rationale dialog and onRequestPermissionsResult
        // can still find the action and row.
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the user sees an explanation first; OK requests the
            // permission with the stored code, while Cancel, dismissing or any other button clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String writeExternalStorageMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(writeExternalStorageMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio556016.this,
                                                new String[]{
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
                return;
            }
            // The first request goes straight to the system dialog, and the answer arrives in
            // onRequestPermissionsResult with requestCode unchanged.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission is already granted, so the sound is set at once and the pending request is
        // cleared.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_MENU_GROUP:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_MENU_GROUP:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Show a dialog with a message and OK and CANCEL buttons.
     * @param message message string to show
     * @param onClickListener - listener for clicks on OK and CANCEL buttons
     * @param onCancelListener - listener for cancelling the dialog
     */
    private void showPermissionDialog(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, so it must tell them apart through its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Handle the result of request of WRITE_EXTERNAL_STORAGE permission.
     * @param requestCode one of the ringtone, notification sound or alarm sound menu groups
     * @param permissions requested permissions
     * @param grantResults grant results for the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Reads the row from pendingRequestArg; an empty grantResults, as when the request was
        // interrupted, sets nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Ask the user to allow writing system settings and send them to the settings screen.
     * The result is handled in onActivityResult.
     * @param requestCode one of the ringtone, notification sound or alarm sound menu groups
     * @param position index of item to set as a sound
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Stores the action and row, then explains why settings access is needed; OK opens this
        // package's write-settings screen and onActivityResult continues.
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri sends the user to this app's entry in the
                                // write-settings screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app997082"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Check whether this app can write to Settings on this device.
     * @return true if system settings can be written, false otherwise
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        // Before Android 6.0 (API 23) the permission is granted at install, so writing is assumed
        // possible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static private final int DIALOG_TRACK_INFO = 2;
	static private final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The item whose info is being fetched; saved as GettingTrackInfo so a rotation restarts the
     * fetch, and null once a result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
	/**
	 * Volatile because MetadataLoadCallback may write it from the fetching task's thread while the
	 * UI thread reads it.
	 */
	volatile String lastBadHtml;
    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Clears the fetch state, then on handler's thread builds the title and stream statistics and
     * shows the info dialog.
     */
    void onMetadataLoaded(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String newLine = System.getProperty("line.separator");

                    // A null or the shared empty ShoutcastInfo, which the cached-failure path
                    // passes, shows only the item title and hides the statistics section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A known song is added below the station name with a blank line between;
                        // for example station "Radio" playing "Song" gives "Radio", an empty line,
                        // then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null url or for the last url whose metadata fetch failed with a marked code.
     */
    private boolean isNewHtml (String html) {
		return !(html == null || html.equals(lastBadHtml));
	}

	/**
	 * The info dialog view is inflated once per managed dialog and kept in trackInfoView; both
	 * buttons and cancelling clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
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
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and forgets the item, so
                // no result dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	 * Each section's heading, rule and text are shown when the value is non-empty and hidden
	 * otherwise; showDialog calls this every time, so reused dialogs get fresh contents.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // restore the saved scroll position once the view is laid out
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted because the ScrollView has no laid-out content
                            // yet when the dialog is prepared.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Starting the fetch here also restarts it after a rotation, when the restored
            // progress dialog is prepared with pendingItem from the bundle.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams get stream metadata from the network unless their url last
                    // failed, in which case the item's own data is shown at once.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataLoadCallback callback = new MetadataLoadCallback(Audio556016.this, item);
                        MetadataTask task = new MetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onMetadataLoaded(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoResultCallback callback = new TrackInfoResultCallback(Audio556016.this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    metadataTask = task;
                    try {
                        String assetName = item.uri;
                        // Asset items sit under the playlist folder; for example folder
                        // "Audio556016/playlist_20" and uri "a.mp3" open
                        // "Audio556016/playlist_20/a.mp3".
                        String playlistAudioFolder = playlist != null ? playlist.folder : "Audio556016/playlist_20";
                        if (playlistAudioFolder != null && !"".equals(playlistAudioFolder)) {
                            assetName = playlistAudioFolder + "/" + assetName;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new AssetErrorRunnable(Audio556016.this, item));
                        }
                        return;
                    }
                }
                // Other items go to FileInfoTask with their uri.
                FileInfoTask task = new FileInfoTask(callback);
                metadataTask = task;
                task.execute(new String[]{item.uri});
            } else {
                // With no item to fetch, the progress dialog is dismissed through handler.
                if (handler != null) {
                    handler.post(new DismissDialogRunnable(Audio556016.this));
                }
            }

        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, a granted permission resumes the stored action
        // through the storage check, and a refusal clears it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE reports
		// a device without a phone radio.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
	}
	
	/**
	 * Checks storage, playlist, row, stream type and telephony in that order, each failure giving
	 * its own toast, then hands the item, folder and sound type to SetRingtoneService.
	 */
	private void setAsSound(int position, int type) {
		final Context context = this;
		if (!isExternalStorageMounted()) {
            String typeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
		    AudioItem item = null;
            if (playlist.isValidIndex(position)) item = playlist.getItem(position);
			if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    return;
                }
			    // Only ringtones need telephony; notification and alarm sounds can be set on
			    // devices without a phone radio.
			    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
        			// don't set a ringtone on devices without telephony
        			String message = getString(R.string.unable_to_set_ringtone_on_wifi);
        			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        			return;
        		}
        		
    			Intent intent = new Intent(this, SetRingtoneService.class);
    			intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_ITEM", item);
    			intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    			intent.putExtra("com.mivorio.dev661033.app997082.SetRingtoneService.RINGTONE_TYPE", type);
    			startService(intent);
			} else {
                Toast.makeText(context, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
		} else {
            Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName = "";
		switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return typeName;
	}
	
	/**
	 * Formats the text as title (album, artist, year), leaving out empty parts, and adds the uri
	 * when showUri allows. Example: title "Song", album "Live", year "1999" and no artist give
	 * "Song (Live, 1999)". With no title the uri alone is used. A non-empty result goes
	 * through listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				message = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
				// Present parts are joined with ", " in album, artist, year order; for example
				// artist "Band" and year "1999" with no album give "Song (Band, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					message += " (";
                    if (hasAlbum) { 
						message += album;
						if (hasArtist) {
							message += ", ";
							message += artist; 
							if (hasYear) {
								message += ", ";
								message += year;
							}
						} else if (hasYear) {
							message += ", ";
							message += year;
						}
					} else if (hasArtist) {
						message += artist;
						if (hasYear) {
							message += ", ";
							message += year;
						}
					} else if (hasYear) {
						message += year;
					}
					message += ")";
				}
                // Remote items add their uri after the title text, so a shared message points to
                // the stream.
                if (item.isRemote()) {
                    if (message.length() > 0) message += " ";
                    message += item.uri;
                }
			} else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    @Override
    public void onClick(View v) {
        View view = v;
        if (view == null) return;
        int id = view.getId();
        // Play hands the service this playlist and starts the current index, or 0 without a
        // playlist; resumePosition 0 starts that track from its beginning.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.mivorio.dev661033.app997082.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.mivorio.dev661033.app997082.extra.PLAYER_TYPE", 0);
                startService(play);
                getEventPrefix();
                getString(R.string.Audio556016_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves the track itself; otherwise only the local
            // current index changes and the rows are rebound.
            if (isCurrentPlaylistPlaying()) {
                Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prev);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch (mode) {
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
     * Expands the refresh item's action view as the busy indicator; before the menu exists the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // the menu isn't created yet; start once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred start, so a menu created after expansion ends shows no indicator.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Fills seek bar, times, title and play or pause from the service; with no service or another
     * list playing, the idle state is shown and the rows are rebound.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached, no text was shown, or the
                // placeholder is showing, so text set by a broadcast is kept.
                if (trackTitleView == null || statusText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                } else if (statusText != null && statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 from the service means the position is unknown, shown as 0:00.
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
                    // Starts the once-a-second progressUpdater loop, which re-posts itself while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh; only user drags seek, and only when this list
            // is the one playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || audioService == null) return;
                    if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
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

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAge milliseconds; the
     * answer is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge) {
        String filename = "Audio556016_playlist.json";
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.action.LOAD", null,
                this, Audio556016_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        String filename = "Audio556016_playlist.json";
        Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.action.SAVE", null,
                this, Audio556016_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
        // The manager saves its static current playlist, so this list is placed there before the
        // SAVE intent starts.
        Audio556016_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current
     * track if the service is playing the same list.
     */
    private void syncServicePlaylist(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service list that isEqualTo this one keeps its index; a list isSamePlaylist
                // does not match is left in the service and this method returns without changes.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The index is rebuilt when it is -1 or no longer points at the service's
                    // current item: by item first, then by uri. Example: the service plays uri "b"
                    // at index 4, the loaded list has "b" at index 2, so 2 becomes current.
                    if (currentIndex == -1 || !AudioItem.same(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // look up the service's current item in the loaded list
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            currentIndex = loadedList.indexOf(currentServiceItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedList.indexOf(currentServiceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (loadedList.isValidIndex(currentIndex)) {
                        loadedList.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's playback state before being handed over, so
                // rows show the right state at once.
                loadedList.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Takes a cache file name and checks that the path the cache service builds for it exists;
     * false without a cache service or for a null or empty name.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The pause button shows only when the player is playing and the service holds this list;
     * otherwise play is shown.
     */
    private void setPlayPauseVisible(boolean playerPlaying) {
        boolean playing = playerPlaying && isCurrentPlaylistPlaying();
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
     * SHUFFLE keeps the drawable and only switches to the primary tint; SEQUENTIAL and other
     * values reset the drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both in the primary
     * tint, while OFF uses the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing separate toasts;
     * empty messages show nothing.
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
     * The time views are looked up once and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String timeAsString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(timeAsString);
    }

    private void setCurrentTime(String timeAsString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(timeAsString);
    }

    /**
     * statusText is stored even when no view is found, because onSaveInstanceState saves it and
     * other methods compare it with the placeholder.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Needs both the timer and the current-time view; if either is missing the time keeps its
     * current visibility.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int controlsColor;
    /**
     * -1 means unset until onCreate fills it.
     */
    int themeId = -1;
    /**
     * Row index to play once the list and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    private PlayerType playerType = PlayerType.STREAM;

    // service binding
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // receivers
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;

    // cache service binding
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; methods that need it check for null and fall back to
     * start-service intents.
     */
    private AudioCacheService cacheService;

    // cache
    private CacheRefreshTask cacheTask;

    // context menu options
    private boolean ringtonesEnabled = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    // track info task
    TrackInfoTask metadataTask;

    // seekbar and buttons
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private boolean blinkState = false;

    private String statusText;

    /**
     * Created during construction on the activity's thread, so runnables posted to it from task
     * callbacks run there.
     */
    private final Handler handler = new Handler();

    // playlist
    private boolean playlistExpandable;
    /**
     * Requests playback from row 0 once the service and list are ready, and is cleared after use.
     */
    private boolean pendingAutoPlay;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh-indicator start asked for before the options menu was created.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean configurationRetained;

	private Playlist playlist;

    private PlaylistLoadTask metadataLoader;

    /**
     * On connect takes the cache service from the binder, selects the shared cache file and merges
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio556016_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

	private AudioService audioService;
    /**
     * On connect stores the service, refreshes the controls, restarts blinking for a paused track
     * of this list, reconciles playlists and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                // adopt the service's list if it holds ours, otherwise give it ours
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches this one is adopted, so both sides share
                // one object and its current index; an empty or missing service list is given this
                // playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // The same one-shot auto-play as in refreshPlaylistView, covering the case where
                // the playlist was ready before the service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each run flips blinkState, so the elapsed time is hidden on one run and shown on the next
     * while the timer runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) return;
            if (blinkState) currentTimeView.setVisibility(View.VISIBLE);
            else currentTimeView.setVisibility(View.INVISIBLE);
            blinkState = !blinkState;
        }
    });

    /**
     * Updates the seek bar and time from the service and re-posts itself after 1000 ms while
     * playing; once playback stops the loop ends until refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private static String getEventPrefix() {
        // Gives "audio_event", the lower-cased activity type with a fixed suffix.
        return "Audio".toLowerCase() + "_event";
    }

}
