/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist and rejects
 * it if it is older than a maximum age, EXPAND builds a full playlist from four string-array
 * resources plus the metadata of the current one, and SAVE writes the current playlist to a file.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. The loaded
 * or expanded playlist is kept in a static field that other components read and set. Each status
 * change is also written to SharedPreferences so the static query helpers can report it. CANCEL
 * arrives through onStartCommand on the main thread and flags the loader and builder that the
 * worker thread is using.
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

/** Service that loads, expands and saves the current playlist. */
public class Audio554099_PlaylistManager extends IntentService {

    /** The currently loaded or expanded playlist. */
    private static Playlist currentPlaylist = null;

    /**
     * The static playlist is shared by every instance and the rest of the package: EXPAND reads it
     * as its input, a successful LOAD or EXPAND replaces it, and SAVE writes whatever it holds.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * In-memory copy of the last status set by this instance; broadcastError and the NOT_LOADED
     * broadcast read it, and onDestroy checks it for SAVING, while other components read the
     * persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used for both loading and saving: loadPlaylist and savePlaylist each assign a new one, so it
     * refers to whichever job ran last. Volatile because onStartCommand and onDestroy change its
     * state on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder of the last EXPAND job and is not cleared afterwards, so the cancellation
     * check after a later LOAD still consults it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so it stays set for the rest of
     * this service instance and later LOAD and EXPAND jobs in the same instance report
     * cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio554099_PlaylistManager() {
        super("Audio554099_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the save job and is left alone; otherwise a load that is
        // still pending or running is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /** The system calls this to perform work for each Intent that is delivered to this service. */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, ahead of the
            // queued jobs, which is what lets a cancel reach a job already running on the worker
            // thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even if other intents are queued;
                // onDestroy then cancels any loader or builder still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service.
     * When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; a value of 0 or less turns the age check
                // off, as createLoadIntent does.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING; for a null name the
                // error broadcast carries no filename extra.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns, so a cancel that arrived during loading wins
                // even when a playlist was read; the expander test also covers a builder left from
                // an earlier EXPAND in this instance.
                if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist left here; with nothing
                // stored it fails with ERROR_EXPANDING and an error broadcast carrying neither
                // filename nor id.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // All four array ids must be supplied: the default 0 is never a valid resource id,
                // and Resources.getStringArray throws Resources.NotFoundException for it, which
                // this method does not catch.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The extra requests saving after expansion, but an empty filename forces it off;
                // a missing filename still lets save be true, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean save = ("".equals(playlistFilename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                final Playlist expandedPlaylist;

                // A cancel received before building starts ends the job here, with the original
                // playlist's id in the error broadcast.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder starts from the current playlist's id and title, and
                        // description, author, link and image URL are copied over, so only the
                        // tracks come from the resource arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            final String files[] = res.getStringArray(filesResId);
                            final String titles[] = res.getStringArray(titlesResId);
                            final String descriptions[] = res.getStringArray(descriptionsResId);
                            final String trackTypes[] = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // Cancellation is tested first, so a cancel during addTracks or build reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the EXPANDED broadcast and before the optional save,
                        // which writes this expanded playlist to playlistFilename.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without being cancelled or failing and passes
     * the age test; every other path returns null with STALE, NOT_FOUND or ERROR_LOADING set, or
     * with LOADING left in place if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the age.
                final long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = (nowMillis - loader.timestamp);
                    // A timestamp in the future also counts as stale. With the one-day default, a
                    // file saved 90000000 ms ago has age 90000000 > 86400000 and is STALE; one
                    // saved 3600000 ms ago is FRESH.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);		// The file is stale
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH); // The file is fresh and usable
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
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

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else { // Save the playlist for later
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a save loader built around the playlist, which is why
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * The status is persisted so getStatus and the is... helpers see it from any component, even
     * after the service has stopped. A status such as LOADING stays stored if the process dies
     * mid-job.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it, so every error broadcast must
        // follow the setStatus call that gives its reason.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes to storage before returning, on whichever thread called setStatus,
                // mostly the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, giving UNKNOWN when none was ever stored; PlaylistStatus.valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which turns off the staleness check so any
     * saved copy is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context,
                Audio554099_PlaylistManager.class);
        intent.putExtra(Audio554099_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio554099_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String playlistFilename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is the current field value, so callers set the failing status first;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    private static final String PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554099.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000, the default age limit for LOAD.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";

    /** Actions. */
    public static final String ACTION_LOAD = "com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.action.CANCEL";

    /** Broadcasts. */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app997082.Audio554099.PlaylistManager.broadcast.ERROR";
}
