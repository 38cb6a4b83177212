/*
 * Runs playlist LOAD, EXPAND and SAVE requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. The last playlist loaded or expanded is
 * kept in a static field, so EXPAND and SAVE work on whatever an earlier LOAD or EXPAND left
 * there. Each step records its status both in memory and in private SharedPreferences, and the
 * static query methods read it back from any context. A CANCEL intent is caught in onStartCommand
 * on the main thread, where it marks the active loader or builder so the worker's current job ends
 * early.
 */
package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Every status
 * change is also written to SharedPreferences, so other components can query it through getStatus
 * without binding.
 */
public class Audio554097_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader for the current LOAD or SAVE, replaced on each call; volatile because onStartCommand
     * and onDestroy read it on the main thread while the worker writes it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Builder for the current EXPAND, shared with the main thread in the same way as store.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status set; broadcastError and the not-loaded broadcast copy its name into the STATUS
     * extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by CANCEL and read by the worker after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio554097_PlaylistManager() {
        super("Audio554097_PlaylistManager");
        // Only the in-memory value; the persisted status keeps whatever setStatus last wrote until
        // the next setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled; an active expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING &&
                store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs at once on the main thread, whereas
        // onHandleIntent would only see this intent after the current job ends.
        if ((intent != null) && "com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (store != null) { store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            stopSelf();
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        final String action = intent.getAction();
        if ("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.action.LOAD".equals(action)) { // Load the given playlist file
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
            // The 86400000 ms (24 h) default applies only when the extra is absent;
            // createLoadIntent always passes 0, which turns the age check off.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (fileName != null && !"".equals(fileName)) {
                final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // A cancel from the flag, the loader or the builder overrides the load result and
                // is reported as CANCELLED_LOADING with the file name.
                if (cancelled || store != null && store.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The STATUS extra carries the reason loadPlaylist recorded, such as STALE or
                // NOT_FOUND.
                if (loadedPlaylist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(notLoadedIntent);
                } else {
                    if (loadedPlaylist != null) {
                        final Intent plBroadcastIntent = new Intent();
                        plBroadcastIntent.setAction("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        plBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = loadedPlaylist;
                        plBroadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", fileName);
                        plBroadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID",
                                loadedPlaylist.id);
                        broadcaster.sendBroadcast(plBroadcastIntent);
                    }
                }

            } else {
                // Reached for a null or empty file name, so no loader is created.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if ("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Local copy of the static field, so a later setCurrentPlaylist does not change the
            // source while it is expanded.
            final Playlist source = currentPlaylist;
            if (source != null) {
                final String playlistId = source.id;
                boolean save = false;
                Playlist expanded = null;
                // The four ids default to 0 when absent; each must name a string array, since
                // getStringArray throws Resources.NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
                // A null filename also passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (cancelled) {
                    expanded = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before any work, so CANCEL or onDestroy can reach it
                        // while addTracks runs.
                        expander = new Playlist.PlaylistBuilder(source.id, source.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder is given the source metadata before addTracks
                            // receives the resource arrays.
                            expander.author = source.author;
                            expander.imageUrl = source.imageUrl;
                            expander.description = source.description;
                            expander.link = source.link;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked after building, so a cancelled build reports
                // CANCELLED_EXPANDING even when expanded is non-null.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(source);
                    if (expanded != null) {
                        final Intent plBroadcastIntent = new Intent();
                        plBroadcastIntent.setAction("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        plBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later SAVE and EXPAND requests now act on the expanded playlist.
                        currentPlaylist = expanded;
                        plBroadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID",
                                expanded.id);
                        broadcaster.sendBroadcast(plBroadcastIntent);
                    }
                    // Runs after the broadcast on the same thread, so PLAYLIST_EXPANDED goes out
                    // before PLAYLIST_SAVED or ERROR, and status moves EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No current playlist, so the error broadcast carries neither a file name nor an
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the last LOAD or EXPAND left in currentPlaylist; a null playlist or
            // file name ends in ERROR_SAVING.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.action.CANCEL".equals(action)) {
            // taken care of in onStartCommand()
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH; otherwise returns null with STALE,
     * NOT_FOUND or ERROR_LOADING, or with status still LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        store = new Playlist.PlaylistLoader();
        Playlist pl = null;
        if (store != null) {
            try {
                // Taken before load runs, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled load returns null and leaves status at LOADING; a failed one sets
                // ERROR_LOADING.
                if (!(store.isCancelled() || store.hasFailed())) {
                    final long age = now - store.timestamp;
                    // maxAgeMillis <= 0 disables the check. A negative age, meaning timestamp
                    // is in the future, also counts as stale. With the 86400000 default, a file 25
                    // h old has an age of 90000000, so it is STALE and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists, never stale ones.
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Ends in one of two ways: SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
     * ERROR broadcast for a null playlist, a null or empty file name, or an IOException.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the store field so onDestroy sees it; with status SAVING, onDestroy leaves
            // it running.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error status and broadcast at the end of the method.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * All status changes pass through here, so the field and the stored preference agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(final String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes before it returns, so a getStatus call right after sees the new
                // value; it blocks only the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored value, so it gives the last status of any instance, even after the service
     * stopped; UNKNOWN only if nothing was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev661033.app997082.Audio554097.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            stat = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Start the returned intent with startService; the 0 max age means any file age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.action.LOAD", null,
                context, Audio554097_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 disables the staleness check
        loadIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * STATUS comes from the field, so callers set the status first; file name and id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The start of every action and broadcast name used here; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app997082.Audio554097.PlaylistManager.";
    }
}
