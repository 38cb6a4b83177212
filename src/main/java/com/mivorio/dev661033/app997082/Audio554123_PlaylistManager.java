/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and rejects it if it is too old. An expand builds a new playlist from
 * the static current playlist plus four string-array resources, and can then save it. A save
 * writes the current playlist to a file. Each step's status goes into a field and into
 * SharedPreferences, so other components can query it with the static helpers. A cancel request
 * arrives on the main thread in onStartCommand and sets flags and cancels the active loader or
 * builder; the worker checks these after each step.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio554123_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate; every broadcast method uses it, so they rely on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile. The
     * broadcasts copy its name into EXTRA_STATUS, so setStatus must run before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and read by the worker. Nothing shown resets it, so once true it
     * stays true for this service instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives any one service instance. It is replaced when a load or expand
     * succeeds, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554123.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.extra.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * The action prefix without its trailing dot, used as the preferences file name.
     */
    private static final String PREFERENCE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String PREFERENCE_KEY_STATUS = "STATUS";
    private static final String EXTRA_FILE_PATH = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public Audio554123_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio554123_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so a save
        // is not interrupted. An active builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel can take effect while
            // onHandleIntent is still busy with an earlier request. The cancel intent is still
            // queued by super, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader for the current load or save. It is replaced by each loadPlaylist and
     * savePlaylist call, and is volatile because main-thread code reads it to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String file = intent.getStringExtra(EXTRA_FILE_PATH);
            // The 24-hour default (86,400,000 ms) applies only when the extra is absent.
            // createLoadIntent passes 0, which turns off the age check.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
            if (file == null || "".equals(file)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(file, null);
            }
            else {
                final Playlist p = loadPlaylist(file, maxAgeMillis);
                // Cancellation is checked before the result. A playlist that finished loading but
                // was cancelled is therefore reported as CANCELLED_LOADING, not as loaded.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                }
                else if (p != null)
                    broadcastPlaylistLoaded(file, p);
                else
                    broadcastPlaylistNotLoaded(file);
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a local copy of the static field, so a change by another caller during
            // expansion does not affect this request.
            final Playlist p = currentPlaylist;
            Playlist expandedPlaylist = null;
            String id = null;
            if (p != null) {
                id = p.id;
                // Missing resource ids default to 0 and are passed on as they are to
                // getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String file = intent.getStringExtra(EXTRA_FILE_PATH);
                // Saving needs the flag set and a path that is not the empty string. A null path
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveExpandedPlaylist = !"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                }
                else if (p != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Kept in a field rather than a local, so onStartCommand and onDestroy can
                        // cancel it while addTracks runs.
                        expander = new Playlist.PlaylistBuilder(p.id, p.title);
                        if (expander != null) {
                            // The four arrays are handed in parallel to addTracks.
                            final String[] fileUrls = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander takes its metadata from the source
                            // playlist.
                            expander.author = p.author;
                            expander.description = p.description;
                            expander.imageUrl = p.imageUrl;
                            expander.link = p.link;
                            expandedPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes priority over a built result, as in the load path.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the source playlist p.
                    AudioService.onPlaylistExpanded(p);
                    if (expandedPlaylist != null)
                        broadcastPlaylistExpanded(expandedPlaylist);
                    // Saving happens after the expanded broadcast, so receivers see EXPANDED
                    // before SAVED or a save error.
                    if (saveExpandedPlaylist)
                        savePlaylist(expandedPlaylist, file);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist p = currentPlaylist;
            final String file = intent.getStringExtra(EXTRA_FILE_PATH);
            // savePlaylist sets SAVING again and reports its own outcome by broadcast.
            savePlaylist(p, file);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and is fresh. Otherwise
     * it returns null with the reason left in status. The time "now" is taken before loading, so
     * load time does not add to the age. Example: maxAge 86,400,000 with a timestamp 90,000,000 ms
     * earlier gives an age above the limit, so the result is STALE and null. A timestamp in the
     * future (negative age) also counts as stale.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist p = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, file);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        p = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
                else if (!playlistFile.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Wraps p in a new loader used as a writer. A null playlist, a null or empty path, or an
     * IOException all end in ERROR_SAVING and an error broadcast that carries the path.
     */
    private void savePlaylist(Playlist p, String file) {
        boolean done = false;
        if (p != null) {
            if (file != null && !"".equals(file)) {
                setStatus(PlaylistStatus.SAVING);
                playlistFile = new Playlist.PlaylistLoader(p);
                if (playlistFile != null) {
                    try {
                        playlistFile.save(this, file);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(file);
                        done = true;
                    }
                    catch (IOException e) { e.printStackTrace(); }
                }
            }
        }
        if (!done) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    /**
     * Updates the in-memory status used by broadcasts and the copy in preferences read by other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCE_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any successfully read file
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String file) {
        final Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio554123_PlaylistManager.class);
        i.putExtra(EXTRA_FILE_PATH, file);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastPlaylistLoaded(String file, Playlist p) {
        if (p != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static current playlist is set before sending, so receivers that call
            // getCurrentPlaylist get this playlist.
            currentPlaylist = p;
            broadcast.putExtra(EXTRA_FILE_PATH, file);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE_PATH, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // As with a load, the expanded playlist becomes current before receivers are told.
        currentPlaylist = p;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE_PATH, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * File path and playlist id are added only when non-null; the status extra is always present.
     */
    private void broadcastError(String file, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (file != null)
            broadcast.putExtra(EXTRA_FILE_PATH, file);
        if (id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcast);
    }
}
