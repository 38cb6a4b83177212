/*
 * Runs on a single worker thread, handling queued requests to load a playlist from a file, to
 * expand the current playlist into tracks from string-array resources, and to save a playlist to a
 * file, and it reports each outcome by local broadcast. A cancel request is caught in
 * onStartCommand on the main thread, before queuing, and it cancels whatever loader or builder is
 * active so the running job can notice. Every state change goes through setStatus, which keeps the
 * status in a field that broadcasts read and writes it to shared preferences for getStatus and the
 * is... helpers. A successful load or expansion stores its result in the static current playlist,
 * which expand and save read later, so a load has to come before either of them.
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

public class Audio554103_PlaylistManager extends IntentService {

    //
    // Intent Actions
    //

    private static final String ACTION_PREFIX =
            "com.mivorio.dev661033.app997082.Audio554103.PlaylistManager.";

    /**
     * Needs a non-empty EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional, and a value of 0 or
     * less turns off the freshness check.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /**
     * Works on the static current playlist and takes the four string-array resource ids, plus an
     * optional filename and a flag to save the result to that file.
     */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /**
     * Saves the static current playlist to EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand before the intent is queued, so it can reach a job that is
     * already running instead of waiting behind it.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";


    //
    // Broadcast Actions
    //

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load finished without being cancelled but produced no playlist; EXTRA_STATUS
     * tells the receiver why, for example STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Always carries EXTRA_STATUS; the filename and playlist id are added only when they are
     * known.
     */
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";


    //
    // Intent Extra Keys and Broadcast Extra Keys
    //

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev661033.app997082.PlaylistManager.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * When this extra is absent, ACTION_LOAD defaults to 86,400,000 ms (24 hours);
     * createLoadIntent passes 0 instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Holds the PlaylistStatus enum name as written by status.name().
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";


    //
    // Preferences that track status
    //
    private static final String PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554103.PlaylistManager";

    /**
     * The stored value is the enum name, which getStatus parses back with valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";


    //
    // Instance variables
    //

    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader and builder are volatile because the worker thread replaces them while the main
     * thread reads and cancels them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this stays true for the life of this service instance, so later LOAD or EXPAND
     * intents handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;


    /**
     * Static, so it outlives this service instance and is shared with other classes in the
     * package; only the loaded and expanded broadcasts replace it here.
     */
    private static Playlist currentPlaylist;


    //
    // Local broadcast manager
    //

    private LocalBroadcastManager localBroadcastManager;


    //
    // Methods
    //

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio554103_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio554103_PlaylistManager.currentPlaylist;
    }

    public Audio554103_PlaylistManager() {
        super("Audio554103_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered with it inside
        // this process get them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone so the save is not marked
        // cancelled; otherwise a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (builder != null) {
            if (builder.isPending() || builder.isRunning())
                builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, so the action check is
        // guarded.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (builder != null)
                    builder.cancel();

                // Stopping the service also runs onDestroy, which repeats the cancellation of any
                // loader or builder that is still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after the load returns and overrides its result, so a
                // playlist that loaded is dropped and CANCELLED_LOADING is reported.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING as set in
                    // loadPlaylist, and the not-loaded broadcast carries that status.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy of the static field, so a concurrent setCurrentPlaylist cannot change
            // which playlist is expanded partway through.
            Playlist current = currentPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = current.id;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING after the expanded broadcast has gone out.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist;
            // A cancel that arrived before expansion started skips the builder entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                playlist = null;
                return;
            } else {
                playlist = expandPlaylist(current, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }

            // A builder cancelled during expansion wins over any playlist that build returned.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // The order is fixed: status first, then AudioService with the playlist as it was
                // before expansion, then the broadcast that makes the expanded playlist current,
                // then the optional save.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(current);

                broadcastPlaylistExpanded(playlist);

                if (saveAfterExpanding) {
                    // The save runs on this same worker thread, so its SAVED or error broadcast
                    // always follows the EXPANDED broadcast.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before savePlaylist sets it again, so onDestroy will not cancel the
            // loader during the save.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If no playlist has been loaded or expanded yet, this ends in ERROR_SAVING.
            savePlaylist(Audio554103_PlaylistManager.currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }


    /**
     * Replaces the loader field so that a cancel can reach it. Returns a playlist only when the
     * load was neither cancelled nor failed and the file is fresh enough; otherwise it leaves the
     * reason in the status and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // The start time is taken before loading, so age is measured from when the request
            // began.
            long startTimestamp = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long fileTimestamp = loader.timestamp;
                long age = startTimestamp - fileTimestamp;
                // Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before
                // the start, age is 90,000,000 and exceeds the limit, so the status is STALE. A
                // timestamp later than the start gives a negative age and is also STALE, unless
                // maxAgeMillis is 0 or less.
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            e.printStackTrace();
        }

        return playlist;
    }

    /**
     * Builds a new playlist with the current playlist's id and title from four string-array
     * resources. The builder is kept in a field so that a cancel can reach it, and the caller
     * checks for cancellation afterwards.
     */
    private Playlist expandPlaylist(Playlist current, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist playlist = null;
        final Resources resources = getResources();
        if (resources == null) {
            return playlist;
        }
        builder = new Playlist.PlaylistBuilder(current.id, current.title);
        if (builder != null) {
            // Each id must name a string-array resource; the arrays go to addTracks in the order
            // files, titles, descriptions, track types.
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);

            // Copy the author, description, shuffle and repeat settings so that the expanded playlist
            // keeps them.
            builder.author = current.author;
            builder.description = current.description;
            builder.shuffleMode = current.shuffleMode;
            builder.repeatMode = current.repeatMode;

            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
        }

        return playlist;
    }

    /**
     * On success, returns right after the SAVED broadcast; a null playlist, a null or empty
     * filename or an IOException all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist to be saved and is kept in the field like a load's, so
            // onStartCommand can mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                // fall through
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves broadcasts from this instance, and the preference serves other components
     * through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null)
            return;

        prefsEditor.putString(key, status.name());
        // commit writes synchronously, so getStatus in other components sees the new status at
        // once. Blocking is acceptable because this runs on the worker thread.
        prefsEditor.commit();
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return status;

        if (prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio554103_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The playlist is made current before sending, so receivers that call getCurrentPlaylist see
     * the newly loaded one.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null)
            return;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status that loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null)
            return;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers have to check whether
     * they are present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

}
