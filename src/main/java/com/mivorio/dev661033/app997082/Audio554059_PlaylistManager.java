/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, keeps the
 * latest result in a static field, and reports each outcome as a local broadcast. onHandleIntent
 * dispatches by action: load reads a file through a loader and checks its age, expand rebuilds the
 * current playlist with tracks taken from string-array resources and can save afterwards, and save
 * writes the current playlist to a file. Each step records a status both in a volatile field and
 * in shared preferences, so other components can query it through the static helpers without
 * binding. Cancel is handled in onStartCommand on the main thread, so it can stop work while a
 * queued intent is still running.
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

public class Audio554059_PlaylistManager extends IntentService {

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Shared by every instance and read by the expand and save actions; it is replaced only after
     * a load or expand that was not cancelled, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach these objects
     * while onHandleIntent is still using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel intent and never cleared, so once set, later intents handled by this
     * same instance also take their cancelled branches.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; the broadcasts read it to fill their status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio554059_PlaylistManager() {
        super("Audio554059_PlaylistManager");
    }

    // --------------------------------------------------------------------------------------------
    // Service event methods

    @Override
    public void onCreate() {
        super.onCreate();

        // All results go through this manager, so they reach only receivers registered inside this
        // process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Save also runs through loader, so while the status is SAVING the loader is left alone
        // and an in-progress write is not cut off by shutdown.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the load or expand it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still handed to super below, so it is queued too;
                // onHandleIntent then ignores it.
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

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default allows a file up to 86400000 ms, that is 24 hours,
                // old; createLoadIntent passes 0 instead, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading during a cancel is dropped and never becomes currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(PLAYLIST_LOADED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoaded);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without cancellation; the status
                        // extra tells receivers why, for example STALE or NOT_FOUND.
                        final Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoaded);
                    }
                }
                else {
                    // A missing or empty filename skips the loader entirely and is reported as a
                    // load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once into a local, so a setCurrentPlaylist call from another thread cannot
                // change the source partway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String oldPlaylistId = sourcePlaylist.id;
                    boolean saveAfterExpanding = false;

                    // Each id falls back to 0 when absent; callers are expected to supply all four
                    // arrays, and addTracks receives them as read from the resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "" does not equal null; savePlaylist
                    // then rejects it and broadcasts ERROR_SAVING after the EXPANDED broadcast.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the source id and title, and the lines below
                            // copy its other metadata before the resource tracks are added.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.link = sourcePlaylist.link;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked again after building because a cancel can arrive while addTracks or
                    // build is running.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, not the newly built one, and
                        // is told before any receiver sees PLAYLIST_EXPANDED.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            final Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        }

                        // Saving follows the expanded broadcast, so receivers see EXPANDED first,
                        // then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // If nothing has been loaded or expanded yet this is null, and savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Stores the new loader in the field so cancel and onDestroy can reach it; returns null for a
     * stale, missing, failed or cancelled load, with the reason left in status, except a cancelled
     * load, which leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from when loading started,
                // not from when it finished.
                final long timeMillisNow = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a limit of 86400000 and a file stamped 90000000 ms ago, age
                    // exceeds the limit and the result is STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    final long playlistAge = timeMillisNow - loader.timestamp;

                    // maxAgeMillisecs == 0 means don't validate age
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about a load only when the playlist passed the age
                        // check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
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
     * Reuses the loader field with a loader that wraps the playlist; a null playlist, a null or
     * empty filename, or an IOException all fall through to the ERROR_SAVING broadcast below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the persisted copy together so in-process readers and the static query
     * helpers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance; it
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                // Only setStatus writes this key, and it always stores an enum name, so valueOf
                // gets back a known constant.
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * True only while an expansion is running and has not yet reached a final status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers avoid queuing a second load while a load or expansion is still running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Pairs saving with expanding because an expansion can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist skip the
     * staleness check, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent load = new Intent(Audio554059_PlaylistManager.ACTION_LOAD, null,
                context, Audio554059_PlaylistManager.class);
        load.putExtra(Audio554059_PlaylistManager.EXTRA_FILENAME, filename);
        load.putExtra(Audio554059_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return load;
    }

    private void broadcastSaved(String filename) {
        final Intent saved = new Intent();
        saved.setAction(PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);

        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Always carries the current status; the filename and playlist id extras are added only when
     * known, so receivers must check for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent error = new Intent();
        error.setAction(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);

        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    // --------------------------------------------------------------------------------------------

    // Constants

    private static final String PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554059.PlaylistManager";

    /**
     * Key under which setStatus stores the status name inside the PREFS_NAME preferences file.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554059.PlaylistManager.";

    /**
     * Extras use a different prefix from actions, so extra keys must be built from this constant
     * and not from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These broadcast actions are package-visible so receivers can build matching intent filters;
     * each sets CATEGORY_DEFAULT when sent.
     */
    static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // --------------------------------------------------------------------------------------------

    public static String getActionPrefix() {
        // Lets code outside this package build filters for the broadcast actions without access to
        // the private constants.
        return ACTION_PREFIX;
    }
}
