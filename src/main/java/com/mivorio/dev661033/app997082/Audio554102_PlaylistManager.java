/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through process-local broadcasts. onStartCommand catches cancel
 * requests on the main thread before they are queued; onHandleIntent dispatches LOAD, EXPAND and
 * SAVE to loadPlaylist, the inline expansion code or savePlaylist. The static currentPlaylist is
 * shared state: a successful load or expansion replaces it, and EXPAND and SAVE act on it, so one
 * of those must run first or setCurrentPlaylist must seed it. Every status change goes to shared
 * preferences as well, so the static isExpanding-style helpers can read progress from any context.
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

public class Audio554102_PlaylistManager extends IntentService {

    /**
     * The broadcast names are built from this prefix too, so a receiver that knows it, through
     * getActionPrefix, can build every action and broadcast name.
     */
    private final static String INTENT_ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554102.PlaylistManager.";

    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app997082.Audio554102.PlaylistManager";

    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Static, so it outlives each service instance; an IntentService stops once its queue is empty
     * and its instance fields are lost.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true only in onStartCommand; the load and expand paths read it to abandon or discard
     * their work.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is doing the current load or save, so main-thread handlers can cancel
     * it mid-job.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Created in onCreate; every broadcast below goes through it and stays inside the process.
     */
    private LocalBroadcastManager broadcaster;

    public Audio554102_PlaylistManager() {
        super("Audio554102_PlaylistManager");
    }

    /**
     * Lets callers provide the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // fileLoader serves both loading and saving, so it is cancelled only when no save is in
        // progress; a save is left to finish. The expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            // We're not in the middle of saving a playlist so we can cancel loading
            if (fileLoader != null && (fileLoader.isPending() ||
                    fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String intentAction = intent.getAction();
            // Handled here because IntentService queues intents, so a cancel would otherwise wait
            // behind the job it is meant to stop. The flags set here reach the running worker at
            // once. The intent is still passed to super below, so it is queued, and onHandleIntent
            // later ignores it.
            if (ACTION_CANCEL.equals(intentAction)) {
                // If a cancel action is received, cancel everything
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; a
                // value of 0 turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading returns, so a cancel that arrives during the load
                    // discards any playlist it produced and is reported as CANCELLED_LOADING
                    // instead.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after a load that succeeded and
                            // was not cancelled.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is copied to a local here, so a setCurrentPlaylist call
                // during expansion cannot change which playlist gets expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four resource IDs name parallel string arrays that are passed together
                    // to addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;

                    // An early cancel check, made before any resources are read or a builder is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the id and title; the other metadata is copied
                            // from the source playlist below.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived during the build outranks any result, so a finished
                    // build is dropped and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist from before expansion;
                        // currentPlaylist is replaced a few lines later.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If nothing has been loaded or set, currentPlaylist is null, and savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the load is fresh. Otherwise it returns null, leaving status as
     * STALE, NOT_FOUND or ERROR_LOADING; after a cancel, status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is read before loading, so the time the load takes does not add to the
                // playlist's age.
                final long currentMillisecs = System.currentTimeMillis();
                fileLoader.load(this, filename);

                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // We didn't cancel and no error occurred.

                    // Check to see if the playlist is fresh enough
                    long playlistAge = currentMillisecs - fileLoader.timestamp;
                    // With maxAge 86,400,000 and a saved timestamp taken 90,000,000 ms before
                    // loading, the age is over the limit, so the playlist is stale. A negative
                    // age, meaning a timestamp later than now, is also stale. A maxAge of zero or
                    // less accepts any age.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Playlist is fresh
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. The new loader is stored in
     * fileLoader, and status is SAVING, so onDestroy leaves this save running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Sets both the in-memory field, which the broadcasts read, and the persisted copy, which the
     * static helpers read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
     * for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            final String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * These helpers report the last persisted status, and that value stays in place after the
     * service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends a max age of 0, so any saved playlist is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio554102_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The saved broadcast carries only the filename.
     */
    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * The current status name is included so receivers can tell a cancel from an error. The
     * filename and playlist id are added only when not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Lets receivers build their filter names, since BROADCAST_PREFIX is derived from this prefix.
     */
    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }
}
