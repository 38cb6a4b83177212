/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and reports each
 * outcome through a status saved in SharedPreferences and through local broadcasts. onHandleIntent
 * picks the work by intent action. LOAD goes through loadPlaylist, which reads a file with a
 * PlaylistLoader and checks its timestamp against a maximum age. EXPAND rebuilds the static
 * current playlist from four string-array resources with a PlaylistBuilder. SAVE and
 * save-after-expand both go through savePlaylist. CANCEL is handled in onStartCommand on the main
 * thread, which sets volatile flags and loader or builder state that the worker checks after each
 * step.
 */
package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554117_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. EXPAND and SAVE read it, and it is replaced
     * after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) cancels these objects while the
     * worker thread in onHandleIntent is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set when a CANCEL intent arrives. LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast report
     * its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio554117_PlaylistManager() {
        super("Audio554117_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here so every broadcast sent from onHandleIntent has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so it is left alone.
        // Otherwise a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the intent being handled. The CANCEL intent is still passed to
        // super and queued, and onHandleIntent then ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio554117_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 60*60*24*1000 = 86,400,000 ms, which is 24 hours.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 60*60*24*1000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // Checked after loadPlaylist returns, so a cancel that arrived during the load wins
            // over a playlist that did load.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast that a playlist has been loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio554117_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // store the currently loaded playlist
                    currentPlaylist = playlist;

                    // add the filename that was loaded and the id of the new playlist
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // broadcast that playlist loading failed
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio554117_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Carries whatever status loadPlaylist left behind, such as STALE, NOT_FOUND or
                // ERROR_LOADING. A cancelled loader leaves it at LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local so that the expansion, the cancel report and the callback all
            // use the same playlist object.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistGuid = playlist.id;

            // Each resource id defaults to 0 when its extra is missing.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            // True only when the extra is set and the filename is not the empty string. A null
            // filename passes this test, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean saveAfterExpand = !"".equals(outputFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The builder keeps the original id and title. The other metadata is copied
                    // next, and the tracks come from four parallel arrays handed to addTracks.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.link = playlist.link;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                    }
                }
            }
            // The builder may have been cancelled from onStartCommand or onDestroy while build was
            // running, and that takes priority over its result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistGuid);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Passes the playlist as it was before expansion, not the rebuilt one.
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    // Broadcast that a playlist has been expanded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio554117_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // store the currently loaded playlist
                    currentPlaylist = expandedPlaylist;

                    // add the id of the expanded playlist
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs after the expanded broadcast and moves the status on to SAVED or
                // ERROR_SAVING, so EXPANDED is not the final saved status.
                if (saveAfterExpand) {
                    savePlaylist(expandedPlaylist, outputFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistGuid);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static current playlist. If nothing has been loaded or expanded yet, the
            // result is ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    /**
     * Returns a playlist only when it loaded without failure or cancellation and is fresh enough.
     * Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Load the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before loading, so the time the load takes is not counted in the file's
                // age.
                final long nowMilliseconds = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMilliseconds = nowMilliseconds - loader.timestamp;
                    // && binds tighter than ||, so a maximum of zero or less turns the check off,
                    // and createLoadIntent uses this. Otherwise the age must lie between 0 and the
                    // maximum. For example, timestamp 1000, now 5000 and maximum 3000 give an age
                    // of 4000, which is STALE. A timestamp later than now gives a negative age,
                    // which is also STALE.
                    if (maxAgeMilliseconds <= 0 || ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching any file, and reports
     * the failure as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field. onDestroy skips cancelling it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                // save the playlist to the file
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field used in broadcasts and persists the value, so that other components can
     * read it through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCE_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String statusName = status.name();
                editor.putString(key, statusName);
                // commit writes synchronously, so the new status is stored before processing goes
                // on. Blocking is acceptable on this worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored name back
     * to the enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            final String savedStatusName = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatusName);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers skip starting a new load or expansion while one is reported as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD intent aimed at this service. A maximum age of 0 disables the staleness check,
     * so any successfully read file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio554117_PlaylistManager.ACTION_LOAD, null, context, Audio554117_PlaylistManager.class);
        intent.putExtra(Audio554117_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio554117_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio554117_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends one error action for every failure kind. Receivers tell the cause apart from
     * EXTRA_STATUS, and the filename and playlist id extras are added only when they are known.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio554117_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);

    }

    // helper methods
    static public final String getActionPrefix() {
        // Shared by the action and broadcast names. The EXTRA keys spell out a different prefix of
        // their own.
        final String prefix = "com.mivorio.dev661033.app997082.Audio554117.PlaylistManager.";
        return prefix;
    }

    /**
     * These are private, so createLoadIntent is the only shown way for other classes to build a
     * request.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The key and the private preference file that hold the persisted status name.
     */
    private static final String PREFERENCE_STATUS = "STATUS";
    private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app997082.Audio554117.PlaylistManager";
}
