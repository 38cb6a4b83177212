/*
 * Runs playlist loading, expanding and saving as queued requests, one at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. Each request is
 * an intent whose action picks the branch in onHandleIntent. loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader, while expansion builds a new playlist from string-array resources with
 * a Playlist.PlaylistBuilder. The latest playlist sits in a static field that other classes read
 * and set. Every state change goes through updateStatus, which also writes it to shared
 * preferences so the static status queries work from any context. A CANCEL intent is handled in
 * onStartCommand on the main thread, flagging the running loader or builder while the worker is
 * still busy.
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

public class Audio556444_PlaylistManager extends IntentService {

    /**
     * Last status set by updateStatus. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread, and its name is copied into the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, whether it was loading or saving, so onDestroy and a CANCEL
     * request can flag it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL request and cleared nowhere here, so for the rest of this service
     * instance later load and expand requests end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance and can be read or replaced through the two
     * accessors below; load and expand replace it before they broadcast.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in special case
 * background threads with the (probably long) tasks such as loading, saving or expanding
 * a playlist.
 */
    public Audio556444_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio556444_PlaylistManager");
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
        // Needs the service's context, which is attached by the time onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left alone to let the
        // write finish; the expander is cancelled whatever the status.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader and builder while onHandleIntent is still busy with an earlier
            // request. The CANCEL intent is still passed to super and later ignored by
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on a worker thread to deal with one of the actions as below.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing this falls back to one day; createLoadIntent passes 0,
                // which turns the age check off.
                final long ageLimitInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_AGE_LIMIT);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename,null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename,ageLimitInMillis);
                // Cancellation is checked three ways because the flag, the loader and the builder
                // can each be set by a CANCEL request. A cancelled load leaves status at LOADING
                // inside loadPlaylist, and it becomes CANCELLED_LOADING here.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    Intent broadcastIntent;
                    // A null playlist means stale, not found or failed; the status set by
                    // loadPlaylist goes into the broadcast so receivers can tell which.
                    if (playlist == null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        playlistLoaded(filename, playlist);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null,null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string check. For example, null with the save
                // flag true gives save true, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                Playlist playlist = null;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null,oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the old playlist's id and title and copies its
                        // description, author, image URL and link, so only the tracks come from
                        // the four resource arrays.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.link = oldPlaylist.link;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before success, so a builder cancelled mid-build reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null,playlistId);
                } else if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the old playlist before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so receivers calling getCurrentPlaylist see
                        // the expanded list.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (save) savePlaylist(playlist,filename);
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null,playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current. With no current playlist or no filename, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void playlistLoaded(String filename,Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers reading getCurrentPlaylist get the playlist
            // just loaded.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private Playlist loadPlaylist(String filename,long ageLimitInMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Time is taken before loading, so the time the load itself takes does not count
                // toward the age.
                long timeNow = System.currentTimeMillis();
                loader.load(this,filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timeNow - loader.timestamp;
                    // A limit of 0 or less disables the check, and a negative age (a timestamp in
                    // the future) counts as stale. Example: with the default limit of 86,400,000
                    // ms and a timestamp 90,000,000 ms old, the age exceeds the limit, so status
                    // becomes STALE and null is returned.
                    if (ageLimitInMillis > 0 && (age < 0 || age > ageLimitInMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Not-found is kept apart from other I/O errors so receivers of the not-loaded
                // broadcast can tell a missing file from a failed read.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
     }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename ,null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy checks for SAVING
            // before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename ,null);
            }
        }
    }

    private void updateStatus(PlaylistStatus status) {
        // Every status change goes through here so the field and the stored copy stay in step.
        // commit writes synchronously on the calling thread, so a static query made right after
        // sees the new value.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key,PlaylistStatus value) {
        // TAG names the preferences file, which getStatus reads too.
        SharedPreferences preferences = getSharedPreferences(TAG,Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * Reads the stored copy rather than the field, so callers with any context can query status
     * without a service instance. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(TAG,Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            // saveStatus stores name(), so valueOf maps the stored string back to the same
            // constant.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

//================================ Intent creators ========================================

    static Intent createLoadIntent(Context context,String filename) {
        // An age limit of 0 makes loadPlaylist accept a saved playlist of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio556444_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so each caller updates status before calling this.
        errorIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private static final String PACKAGE_NAME = "com.mivorio.dev661033.app997082";

    ///////// Keys for data saved to a shared preferences file, accessed by this class,and in static methods
    private static final String TAG = PACKAGE_NAME + ".Audio556444.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    ///////////////// Extras for intents either containing requests for this service or broadcast results //
    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID= PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    ////////////////////////////////////// Actions for intents requesting specific actions from this service ///
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio556444.PlaylistManager.";
    /**
     * Only the prefix is public; the full action constants stay private.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Actions of the local broadcasts this service sends. ERROR and PLAYLIST_NOT_LOADED carry the
     * status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Audio556444.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, used when a load request carries no age
     * extra.
     */
    private static final long DEFAULT_AGE_LIMIT = 24 * 60 * 60 * 1000;
}
