/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the result in a static current playlist that later requests read. A load reads a file
 * through a PlaylistLoader and checks its timestamp against a maximum age. An expand rebuilds the
 * current playlist from four string-array resources with a PlaylistBuilder and may then save it. A
 * save writes the current playlist to a file. Each outcome is recorded as a PlaylistStatus and
 * announced by a local broadcast, and a cancel request is acted on in onStartCommand on the
 * calling thread, flagging the loader and builder the running job uses.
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
 * IntentService that loads, expands and saves the shared playlist on its single worker thread.
 * Each status change is also written to shared preferences, so getStatus and the isXxx helpers
 * can be called from any component.
 */
public class Audio554129_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, which getActionPrefix exposes; extra
     * keys use EXTRA_PREFIX instead, whose middle segment differs, so each key must come from its
     * matching constant.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554129.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";


    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String ERROR_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app997082.Audio554129.PlaylistManager";
    private static final String STATUS_PREF_NAME = "STATUS";

    /**
     * Static so it outlives each service instance: the next load, expand or save reads whatever
     * the previous job left here, even after the service has stopped and been recreated.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read by the worker; nothing in this class
     * clears it, so every later load in this instance reports cancellation and every later expand
     * stops early.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current or most recent load or save, so onStartCommand and onDestroy
     * can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio554129_PlaylistManager() {
        super("Audio554129_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING, so a write under way is
        // left alone; any other pending or running loader gets the CANCELLED state.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service triggers onDestroy, which checks the loader and builder
                // states again.
                stopSelf();
            }
        }
        // The superclass queues every intent, including a cancel, for onHandleIntent; a queued
        // cancel reaches the empty CANCEL branch there and does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the file name is checked, so observers see LOADING
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000
                // ms, which fits in an int before widening. createLoadIntent passes 0 instead,
                // which skips the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);


                final boolean error;
                // A null or empty name fails without touching the loader; with a null name the
                // error broadcast carries no file name extra, because broadcastError omits null
                // values.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    error = true;
                }
                else {
                    error = false;
                }
                if (error) {
                    broadcastError(fileName, null);
                }

                else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, so a playlist read
                    // successfully is still discarded, and currentPlaylist stays unchanged, when a
                    // cancel arrived meanwhile.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
                            playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new playlist; the
                            // status, already FRESH, is not put in this broadcast.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Broadcast that the playlist was not loaded (perhaps because it doesn't
                        // exist).
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, for example STALE or
                        // NOT_FOUND. It is ERROR_LOADING if the store reported failure without
                        // throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is set before the current playlist is checked, so an expand with
                // nothing loaded shows EXPANDING and then ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the whole expansion working on one playlist even if
                // setCurrentPlaylist is called while it runs.
                final Playlist placeholderPlaylist = currentPlaylist;
                if (placeholderPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = placeholderPlaylist.id;
                    // extras prefixed with EXTRA_
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // saveAfter is false when the extra is absent or the name is empty. A null
                    // name still passes the first test, since "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;
                    // Checked before any resources are read; the return skips the rest of the
                    // branch, including the save.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, placeholderPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (placeholderPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before tracks are added so that a cancel
                            // arriving during addTracks or build can reach it; id and title come
                            // from the placeholder so the expanded playlist keeps its identity.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(placeholderPlaylist.id,
                                    placeholderPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;
                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no array, including the default 0, so callers must supply
                                // all four resource extras.
                                files = resources.getStringArray(filesResourceId);
                                titles = resources.getStringArray(titlesResourceId);
                                descriptions = resources.getStringArray(descriptionsResourceId);
                                trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Only the tracks come from resources; the header fields are
                                // copied from the placeholder.
                                playlistBuilder.title = placeholderPlaylist.title;
                                playlistBuilder.description = placeholderPlaylist.description;
                                playlistBuilder.author = placeholderPlaylist.author;
                                playlistBuilder.imageUrl = placeholderPlaylist.imageUrl;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                    // The builder's cancelled state wins over a non-null result, so a cancel
                    // during build reports CANCELLED_EXPANDING and leaves currentPlaylist
                    // unchanged.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(placeholderPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs synchronously on the same worker thread after the expanded
                        // broadcast, so the status moves from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }

                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before savePlaylist validates anything; with no current
                // playlist or no name, the status then moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            }

            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the data passes
     * the age check; otherwise it returns null, leaving STALE, NOT_FOUND or ERROR_LOADING as the
     * status, or LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The new loader goes into the field before load runs, so a cancel request can mark this
        // loader and not an older one.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // started, not from when the read finished.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    boolean timeOk = true;
                    // A limit of zero or less disables the check. With a limit of 86,400,000 ms, a
                    // file stamped 90,000,000 ms ago is STALE; so is a timestamp later than now,
                    // which gives a negative age.
                    if (maxAgeMillisecs > 0) {
                        long ageMillisecs = now - playlistStore.timestamp;
                        if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                            timeOk = false;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    if (timeOk) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistStore.hasFailed()) {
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
     * Success returns early after the SAVED broadcast; a null playlist, a null or empty name, or
     * an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy sees this saving loader, and the SAVING
            // status keeps it from being marked cancelled.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // The status is written before the broadcast, so a receiver calling getStatus
                // already reads SAVED.
                broadcastSaved(fileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field serves this instance, for onDestroy and broadcastError; the preference serves
     * callers of getStatus, which may run after this instance is gone.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_NAME, status);
    }

    private void saveStatus(String statusPrefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusPrefName, status.name());
                // commit() writes synchronously, so a getStatus call made right after sees this
                // value.
                prefsEditor.commit();
            }
        }
    }


    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is read from the field when the broadcast is sent, so each caller sets the
     * status first; a null file name or id is left out, and receivers get null for it.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }



    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string must be a PlaylistStatus
     * constant name, as setStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_NAME)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Only EXPANDING counts; a finished state such as EXPANDED or ERROR_EXPANDING returns
        // false.
        boolean expanding = status == PlaylistStatus.EXPANDING;
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // True only while a load or an expand has recorded its starting status and nothing has
        // replaced it yet.
        boolean loadingOrExpanding = status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // During an expand with saveAfter set, the status goes from EXPANDING to SAVING, so this
        // stays true across both steps until EXPANDED briefly shows, then SAVED or ERROR_SAVING.
        boolean savingOrExpanding = status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
        return savingOrExpanding;
    }

    /**
     * Builds an explicit intent aimed at this service, ready for startService; its max age of 0
     * switches off the freshness check that the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio554129_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Max age of zero indicates permanent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }



    /**
     * Covers the request actions and, through BROADCAST_ACTION_PREFIX, the broadcast actions, but
     * not the extra keys, which use a different prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
