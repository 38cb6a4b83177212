/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome both as a local broadcast and as a status name persisted in shared
 * preferences. A CANCEL request is caught in onStartCommand on the main thread, where it sets
 * flags on the running loader or builder; onHandleIntent checks those flags once the work returns.
 * The static currentPlaylist is the shared state: successful load and expand broadcasts replace
 * it, while expand and save read it, so they need a prior load or a setCurrentPlaylist call. Other
 * components read the stored status through getStatus and its helpers without binding to the
 * service.
 */
package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev661033.app997082.Playlist.PlaylistBuilder;
import com.mivorio.dev661033.app997082.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio554132_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.mivorio.dev661033.app997082.";
    private static final String PREFS_FILE = "com.mivorio.dev661033.app997082.Audio554132.PlaylistManager";
    private static final String ACTIONPREFIX = "com.mivorio.dev661033.app997082.Audio554132.PlaylistManager.";
    private static final String STATUS_PREFS_KEY = "STATUS";
    /**
     * Every broadcast action is the action prefix plus "broadcast." plus a name, so receivers can
     * build the action strings from getActionPrefix.
     */
    private static final String BROADCASTPREFIX = ACTIONPREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCASTPREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTPREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCASTPREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCASTPREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTPREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Extras read from incoming intents and written to outgoing broadcasts; EXTRA_STATUS is only
     * ever written, as a PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME = PREFIX + "PlaylistManager" + ".extra.FILENAME";
    private static final String EXTRA_STATUS = PREFIX + "PlaylistManager" + ".extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = PREFIX + "PlaylistManager" + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PREFIX + "PlaylistManager" + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager" + ".extra.PLAYLIST_ID";

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Resets to UNKNOWN with each new service instance, while the copy in preferences keeps the
     * last value written.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Latest loader or builder, kept in fields so cancellation and onDestroy can reach work that
     * is still running; savePlaylist also reuses loader for its saving loader.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTIONPREFIX;
    }

    public Audio554132_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio554132_PlaylistManager");
    }

    /**
     * Lets other classes seed the playlist that expand and save requests operate on.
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
        // Created before any intent is handled, so every broadcast helper can rely on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader is the saving loader, so it is left alone and the write can finish;
        // a running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because that method only runs after
            // queued work finishes. The CANCEL intent is still passed to super, but no branch in
            // onHandleIntent matches it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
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
                // Defaults to one day when the extra is missing; zero or negative disables the age
                // check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename is reported as ERROR_LOADING without touching
                // storage; the error broadcast then carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation from any source wins over the load result, so even a playlist that
                // was read successfully is reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else
                        broadcastPlaylistNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist;
                String playlistId = null;
                // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the source
                // playlist partway through the build.
                final Playlist inPlaylist = currentPlaylist;
                if (inPlaylist != null) {
                    playlistId = inPlaylist.id;
                    // All four array ids must be supplied; 0 is not a valid resource id and
                    // Resources.getStringArray throws for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename passes this check;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the build started ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        if (inPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The builder takes the id and title from the current playlist,
                                // and the remaining metadata fields are copied onto it before the
                                // tracks are added.
                                expander = new PlaylistBuilder(inPlaylist.id,
                                        inPlaylist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] types = res.getStringArray(trackTypesResId);
                                    expander.description = inPlaylist.description;
                                    expander.author = inPlaylist.author;
                                    expander.imageUrl = inPlaylist.imageUrl;
                                    expander.link = inPlaylist.link;
                                    playlist = expander.addTracks(files, titles, descriptions, types).build();
                                } else
                                    playlist = null;
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    }
                    // A cancel that arrived during the build is reported even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, while
                            // the broadcast below carries the built one and makes it current.
                            AudioService.onPlaylistExpanded(inPlaylist);
                            if (playlist != null) {
                                broadcastPlaylistExpanded(playlist);
                            }
                            // Saving runs after the expanded broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist to expand, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; a null playlist or an empty filename ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field before loading so that a CANCEL arriving mid-load can mark it.
        loader = new PlaylistLoader();
        if (loader == null)
            return null;
        Playlist playlist = null;
        try {
            // Age is measured from the moment the load starts. With maxAge at one day (86,400,000
            // ms) and a timestamp two hours earlier, age is 7,200,000, which is within range, so
            // the playlist is accepted as FRESH.
            final long start = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = start - loader.timestamp;
                // A negative age, meaning a timestamp later than start, counts as STALE unless
                // maxAge is zero or negative.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy and CANCEL now act on this saving loader instead of
            // the earlier reading one.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returns early so that a successful save skips the shared failure path below,
                // which handles both rejected arguments and a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    private void setStatus(PlaylistStatus status) {
        // The status is also stored in shared preferences so other components can read it through
        // getStatus. commit writes synchronously, so a read right after this sees the new value.
        this.status = status;
        storeStatus(STATUS_PREFS_KEY, status);
    }

    /**
     * Stores the enum constant's name; getStatus parses it back with valueOf, which throws for a
     * name that no longer exists, so renaming a PlaylistStatus constant breaks reading older
     * stored values.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status across components and service instances; a missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        final SharedPreferences preferences = ctx.getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFS_KEY))
            return PlaylistStatus.valueOf(preferences.getString(STATUS_PREFS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        else
            return PlaylistStatus.UNKNOWN;
    }

    /**
     * Helpers built on getStatus, so they reflect the last persisted value even after the service
     * has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 disables the freshness check, so any saved playlist is accepted regardless of when
     * it was written.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent intent = new Intent(Audio554132_PlaylistManager.ACTION_LOAD, null, ctx,
                Audio554132_PlaylistManager.class);
        intent.putExtra(Audio554132_PlaylistManager.EXTRA_FILENAME,
                filename);
        intent.putExtra(Audio554132_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Also makes the loaded playlist current before sending, because the intent carries only the
     * filename and id and receivers fetch the playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Replaces the current playlist with the expanded one before notifying, for the same reason as
     * the loaded broadcast.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after loader.save returns without an exception.
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always includes the status name, which tells receivers which step failed or was cancelled;
     * the filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
