/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the LOAD, EXPAND and SAVE action
 * names, which are built from the action prefix. A loaded or expanded playlist is kept in the
 * static currentPlaylist, and EXPAND and SAVE read it from there, so they need an earlier LOAD or
 * setCurrentPlaylist. Every status change is also written to shared preferences, and the static
 * getStatus helpers read it from there. CANCEL is handled in onStartCommand on the main thread; it
 * sets flags that the worker checks after a load or an expand.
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
 * As an IntentService, it queues intents and handles them one at a time on a single worker thread,
 * so only one load, expand or save runs at once, while onStartCommand runs right away on the main
 * thread for each intent.
 */
public class Audio554138_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * The worker thread writes this and onDestroy reads it on the main thread, hence volatile;
     * setStatus keeps it equal to the value stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used both to load and to save, since savePlaylist replaces it with a loader that wraps the
     * playlist; onDestroy uses status to tell the two cases apart.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent, and nothing in this class sets it back to false, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service and by callers of the getter and
     * setter for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio554138_PlaylistManager() {
        super("Audio554138_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The prefix ends with a dot; action names, broadcast names and the preferences file name are
     * all derived from it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app997082.Audio554138.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is doing a save, so it is left alone and the save is
        // not marked as cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancelling is done here because onHandleIntent would see the CANCEL intent only after
        // the queued job before it had finished.
        if ((intent != null)
                && (Audio554138_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {

            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio554138_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
                // The default is 24 hours, or 86,400,000 ms; createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // A null or empty filename fails at once; when the filename is null,
                // broadcastError leaves the FILENAME extra out.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // A cancelled load is reported as an error rather than as a loaded playlist.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null means NOT_FOUND, STALE or ERROR_LOADING, and the STATUS extra tells
                // listeners which. If the loader failed without throwing, the status is
                // ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio554138_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio554138_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast goes out, so a receiver can
                    // read it through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if ((Audio554138_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so a setCurrentPlaylist call made during the
                // expand does not change the source used here.
                Playlist original = currentPlaylist;
                if (original != null) {
                    Playlist playlist = null;
                    String playlistId = original.id;
                    // Each of the four IDs must name a string array resource; getStringArray
                    // throws Resources.NotFoundException for an ID that does not exist, and
                    // nothing here catches it.
                    int filesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; with the flag set it still
                    // reaches savePlaylist, which rejects it with ERROR_SAVING and a broadcast
                    // that has no filename.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else {
                        if (original != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder starts from the original's id and title plus the
                                // four metadata fields copied below; its tracks come from the four
                                // resource arrays.
                                expander = new Playlist.PlaylistBuilder(original.id, original.title);
                                if (expander != null) {
                                    String[] fileUrls = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = original.author;
                                    expander.description = original.description;
                                    expander.link = original.link;
                                    expander.imageUrl = original.imageUrl;
                                    playlist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation wins even when build returned a playlist, and currentPlaylist
                    // is then left as it was.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the original playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(original);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio554138_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // savePlaylist sets the status to SAVING and then to SAVED or
                        // ERROR_SAVING, so the stored status no longer reads EXPANDED after this.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((Audio554138_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
                // The save uses whatever currentPlaylist holds; if it or the filename is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ((Audio554138_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh enough. Otherwise it returns
     * null with the status set to STALE, ERROR_LOADING or NOT_FOUND, or left at LOADING when the
     * load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent loading is not counted in
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = (now - loader.timestamp);
                    // For example, with a maxAge of 86,400,000 and a timestamp 90,000,000 ms
                    // before now, the age exceeds maxAge, so the result is STALE and null. A
                    // negative age, from a timestamp later than now, is also STALE unless maxAge
                    // is 0 or less.
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success, sets SAVED and sends PLAYLIST_SAVED; on invalid input or an IOException, it
     * falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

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
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change goes through here, so the copy in preferences, which the static helpers
     * read, follows the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        // The preferences file is the action prefix without its trailing dot. getStatus must use
        // the same name.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // The value is stored as the enum's name, which getStatus turns back into an enum
                // with valueOf.
                ed.putString(key, value.name());
                // commit writes synchronously, so a getStatus right after this sees the new
                // value.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any context
     * without a service instance; the stored value outlives the process, so a job that was cut off
     * leaves its last status in place.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Passes a max age of 0, so any playlist that loads without error counts as FRESH, however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio554138_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(Audio554138_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * STATUS comes from the current field, so callers call setStatus before this; FILENAME and
     * PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(
            String filename,
            String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(Audio554138_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
