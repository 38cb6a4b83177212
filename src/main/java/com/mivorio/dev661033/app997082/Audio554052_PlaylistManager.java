/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time: it loads a saved
 * playlist file, expands the current playlist with tracks read from resource string arrays, or
 * saves a playlist to a file. Each result is kept in the process-wide static currentPlaylist and
 * reported through local broadcasts. Expand and save both work on currentPlaylist, so a load or
 * setCurrentPlaylist must come first. A cancel intent is caught on the main thread in
 * onStartCommand and flags the active loader or expander, which the worker checks. Every status
 * change is also written to SharedPreferences, so the static getStatus helpers can read it from
 * any context.
 */
package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app997082.Playlist.PlaylistBuilder;
import com.mivorio.dev661033.app997082.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554052_PlaylistManager extends IntentService {

    // Current playlist, shared within the process.
    private static Playlist currentPlaylist = null;

    // The worker thread does loading or expanding (we don't know which until we read an intent).
    // These are volatile so that onDestroy and onStartCommand see the latest value.
    private volatile PlaylistLoader playlistLoader = null;
    private volatile PlaylistBuilder playlistExpander = null;
    private volatile boolean cancelled = false;

    /**
     * Tracks the status of the job now on the worker thread. It is only changed through setStatus,
     * which also stores it, and broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local broadcasts report the results of loading, expanding and saving.
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super names the single worker thread that runs onHandleIntent.
     */
    public Audio554052_PlaylistManager() {
        super("Audio554052_PlaylistManager");
    }

    /**
     * Lets other code set the playlist that a later expand or save intent will use, without
     * loading it from a file first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while SAVING, because playlistLoader then holds the saver created
     * in savePlaylist and a save in progress should finish. The expander is cancelled whatever the
     * status.
     */
    public void onDestroy() {

        // Don't interrupt the loader while we are saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() ||
                    playlistLoader.isPending()) {
                    // Tell the loader to stop
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() ||
                playlistExpander.isPending()) {
                // Tell the expander to stop expanding
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the job it is meant to stop. The cancelled flag is not reset here,
     * and a new service instance starts with it false.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio554052_PlaylistManager.ACTION_CANCEL.equals(action)) {

                cancelled = true;

                // Tell the loader to stop
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                // Tell the expander to stop expanding, if it is running.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }

        }

        // The superclass queues every intent, cancel included, for onHandleIntent; the cancel
        // branch there does nothing.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Handles LOAD, EXPAND and SAVE. Each ends with one broadcast of LOADED, NOT_LOADED, EXPANDED,
     * SAVED or ERROR, and an expand with auto-save sends a second broadcast for the save.
     */
    protected void onHandleIntent(Intent intent) {

        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (Audio554052_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audio554052_PlaylistManager.EXTRA_FILENAME);
                // With no extra the limit is 86,400,000 ms. createLoadIntent passes 0, which turns
                // the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(Audio554052_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);  // 1 day in milliseconds
                // A missing or empty name fails before any loader is made. For a null name,
                // broadcastError leaves out the filename extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // A result is only broadcast if no cancel was seen, either through the service
                // flag, the loader or an expander from an earlier job. Otherwise the status
                // becomes CANCELLED_LOADING and an error goes out instead of a result.
                if (! cancelled &&
                    (playlistLoader == null || ! playlistLoader.isCancelled()) &&
                    (playlistExpander == null || ! playlistExpander.isCancelled()) ) {
                    // The status here may be STALE, NOT_FOUND or ERROR_LOADING. Receivers tell these
                    // apart by the status extra.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio554052_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio554052_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(Audio554052_PlaylistManager.EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (Audio554052_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get the already-read-in playlist
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four array ids should be supplied. 0 is only the fallback used when an extra
                // is absent.
                final int filesResId = intent.getIntExtra(Audio554052_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio554052_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audio554052_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audio554052_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFileName = intent.getStringExtra(Audio554052_PlaylistManager.EXTRA_FILENAME);
                boolean autoSave = intent.getBooleanExtra(Audio554052_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only an empty name turns auto-save off. A null name leaves it on, and
                // savePlaylist then reports ERROR_SAVING.
                if ("".equals(saveFileName)) autoSave = false;

                Playlist expandedPlaylist = null;
                Resources resources;

                // A cancel that arrived before this point stops the job before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null) {
                    // Couldn't expand a non-existent playlist!
                } else if ((resources = getResources()) == null) {
                    // No resources to read the item arrays from
                } else {
                    // The builder gets id and title from its constructor and the other metadata
                    // from its fields, which are copied from the loaded playlist. addTracks then
                    // gets the four arrays as read, and pairing them up is left to
                    // PlaylistBuilder.
                    playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.link = playlist.link;
                        playlistExpander.author = playlist.author;
                        playlistExpander.description = playlist.description;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                    }
                }

                // Cancellation is checked before the result, so a cancelled expansion never
                // replaces currentPlaylist, even if build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {

                    // We got an expanded result! Broadcast it.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast, and it gets the playlist as it
                    // was before expansion, not expandedPlaylist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio554052_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Optionally save the expanded playlist to disk
                    if (autoSave) {
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then to SAVED or ERROR_SAVING. After this the stored status
                        // shows the save, not EXPANDED.
                        savePlaylist(expandedPlaylist, saveFileName);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Audio554052_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Setting SAVING first stops onDestroy from cancelling the loader that
                // savePlaylist is about to create.
                setStatus(PlaylistStatus.SAVING);
                // Get the already-read-in playlist
                playlist = currentPlaylist;
                final String saveFileName = intent.getStringExtra(Audio554052_PlaylistManager.EXTRA_FILENAME);
                // A null currentPlaylist or a missing name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, saveFileName);
            } else if (Audio554052_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and passes the age check. Otherwise it returns
     * null and leaves the reason in status: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
     * the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                Context context = this;
                // The time is read before load, so time spent reading the file is not counted
                // toward the playlist's age.
                long currentTimeMillisecs = System.currentTimeMillis();     // now
                playlistLoader.load(context, fileName);
                if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
                    long ageMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
                    // A limit of 0 or less skips the check. For example, with a limit of
                    // 86,400,000 and a timestamp 90,000,000 ms before now, the age is 90,000,000,
                    // which is over the limit, so the status is STALE and null is returned. A
                    // timestamp in the future gives a negative age and is also treated as stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(context);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException f) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Save playlist without expanding.
    private void savePlaylist(Playlist playlist, String saveFileName) {

        // Both the expand path and the save path go through this check. A null or empty name is
        // reported with the name as given.
        if (playlist == null || saveFileName == null || "".equals(saveFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field means a later cancel or onDestroy acts on this saver instead
        // of on an earlier loader.
        playlistLoader = new PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, saveFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(saveFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        }
    }

    /**
     * Updates the field and the stored value together. commit() writes synchronously, so
     * getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusValue("STATUS", status);
    }

    /**
     * commit runs on the calling thread, which is the worker thread for every setStatus call in
     * this service. The preferences file name must match the one getStatus reads.
     */
    private void saveStatusValue(String keyName, PlaylistStatus playlistStatus) {

        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(keyName, playlistStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * Reads the stored status, so callers in other components see changes the worker made. Before
     * the first setStatus it returns UNKNOWN. Only enum names written by setStatus are stored
     * under the key, so valueOf gets a name it knows.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {

        // Status may have changed; re-read it.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554052.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(name);
        }
        return playlistStatus;
    }

    /**
     * Each of these helpers calls getStatus, so each call reads SharedPreferences afresh.
     */
    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts for both helpers. A job that is expanding and then auto-saving reports
     * EXPANDING and then SAVING.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns staleness off, so any file that loads without failure or cancellation
     * is FRESH.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio554052_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, fileName);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return  playlistIntent;
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio554052_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio554052_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra carries the status at the time of sending, so callers set the error status
     * first. The filename and playlist id are only added when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio554052_PlaylistManager.BROADCAST_ERROR);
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
     * Actions and broadcasts share this prefix. The extras use their own literal prefix, so the
     * two kinds of names don't clash.
     */
    static public String getActionPrefix() {
        return "com.mivorio.dev661033.app997082.Audio554052.PlaylistManager.";
    }

    /**
     * These constants are initialised through a static method call, but getActionPrefix only
     * returns a literal, so their position at the end of the class does not change their values.
     * ACTION_LOAD is public, while the other actions are package-private.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";

}
