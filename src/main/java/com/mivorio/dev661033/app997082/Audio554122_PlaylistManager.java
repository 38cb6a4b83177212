/*
 * Runs playlist work on a background worker thread: it loads a saved playlist and checks its age,
 * expands the current playlist from string-array resources, or saves it to a file, and reports
 * each outcome by local broadcast. Cancel requests act at once in onStartCommand on the main
 * thread, while LOAD, EXPAND and SAVE are handled one at a time in onHandleIntent. The current
 * playlist sits in a static field that survives service instances. EXPAND and SAVE read that
 * field, so a successful load or a setCurrentPlaylist call has to come first. Every status change
 * goes to a volatile field and to SharedPreferences, so the static query helpers can read it from
 * any Context.
 */
package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app997082.Playlist.PlaylistBuilder;
import com.mivorio.dev661033.app997082.Playlist.PlaylistLoader;
import com.mivorio.dev661033.app997082.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554122_PlaylistManager extends IntentService {

    /**
     * Returned by getActionPrefix; each ACTION_ constant below is this prefix followed by
     * "action." and a verb.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.";

    /**
     * SharedPreferences file that holds the status under the key "STATUS"; writeStatusPreference
     * writes it and the static getStatus reads it.
     */
    private final static String PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554122.PlaylistManager";

    private final static String ACTION_LOAD = "com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.action.CANCEL";

    /**
     * Extra keys for incoming requests; EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are
     * also put on outgoing broadcasts.
     */
    private final static String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Broadcast actions, sent only through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    private final static String BROADCAST_PREFIX = "com.mivorio.dev661033.app997082.Audio554122.PlaylistManager.broadcast.";

    private final static String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private final static String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so it stays true for later requests on this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every load and save so that onStartCommand and onDestroy can reach whichever
     * loader is running and mark it cancelled.
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Last status set; its name travels in EXTRA_STATUS on not-loaded and error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives the service; loads and expansions replace it, and EXPAND and
     * SAVE take their input from it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio554122_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("Audio554122_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, before any intent is handled, because every broadcast method uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }


    @Override
    public void onDestroy() {
        // While the last status is SAVING the loader is left alone, so a save in progress can
        // finish; the builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = LoaderState.CANCELLED; // cancel
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. The worker handles intents one
        // after another and would only see CANCEL after the current job ends, so cancellation has
        // to act here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = LoaderState.CANCELLED; // cancel
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The intent, CANCEL included, is still queued by super; onHandleIntent then ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the age limit is 86400000 ms, one day; createLoadIntent passes 0,
                // which turns the check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                setStatus(PlaylistStatus.LOADING);
                // A missing or empty filename fails at once with ERROR_LOADING; the error
                // broadcast then carries no filename extra, because sendErrorBroadcast skips
                // nulls.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over a result: even when a playlist came back, status becomes
                // CANCELLED_LOADING and only an error is broadcast, although loadPlaylist may
                // already have called AudioService.onPlaylistLoaded.
                if (cancelled ||
                        playlistStore != null && playlistStore.isCancelled() ||
                        playlistBuilder != null && playlistBuilder.isCancelled()
                        ) {
                    // this loading has been cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        broadcastLoadedPlaylist(filename, playlist);
                    }
                } else {
                    // broadcast missing playlist
                    broadcastNotLoadedPlaylist(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once from the static field so the source stays the same for the whole
                // expansion, even if another thread calls setCurrentPlaylist.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // Senders must supply all four array resource ids; a missing extra comes back
                    // as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename gets
                    // through here but is then refused in savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // Checking the flag before building means a cancel that arrived earlier skips
                    // the resource reads and the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        // Grab files
                        Resources resources = getResources();
                        if (resources != null) {

                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // addTracks or build runs.
                            playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistBuilder != null) {
                                // Start expansion
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Copying the source metadata keeps the expanded playlist's id,
                                // title, author, link, description and image the same as the
                                // source's.
                                PlaylistBuilder builder = playlistBuilder;
                                builder.author = sourcePlaylist.author;
                                builder.link = sourcePlaylist.link;
                                builder.description = sourcePlaylist.description;
                                builder.imageUrl = sourcePlaylist.imageUrl;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands during the build is only noticed here, after build
                    // returns, and the built playlist is dropped.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        // it's been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // AudioService is given the source playlist, and the broadcast carries the
                        // new one's id after currentPlaylist is replaced. An optional save
                        // afterwards moves status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            // Broadcast the new playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio554122_PlaylistManager.BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // broadcast error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Status becomes SAVING before the playlist is read; savePlaylist sets it again
                // once its input checks pass.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh enough. Otherwise it returns
     * null and leaves the reason in status; a loader that was cancelled leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the load itself does not add to the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;
                    // A limit of 0 or less accepts any age. Example: limit 86400000, timestamp
                    // 5000 ms before now, age 5000, so the playlist is FRESH. A timestamp later
                    // than now gives a negative age, which is STALE unless the check is off.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any failure ends in ERROR_SAVING and an error broadcast: a null playlist, a null or empty
     * filename, or an IOException. Only success returns early, after SAVED and the saved
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader built around the playlist replaces playlistStore, so onDestroy sees it;
            // the SAVING status keeps onDestroy from cancelling it.
            playlistStore = new PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);

    }

    private void broadcastLoadedPlaylist(final String filename, final Playlist playlist) {
        // Broadcast the new playlist
        Intent broadcast = new Intent();
        broadcast.setAction(Audio554122_PlaylistManager.BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the send, so a receiver that calls getCurrentPlaylist gets
        // the newly loaded playlist.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastNotLoadedPlaylist(final String filename) {
        // Broadcast that no playlist was loaded
        Intent broadcast = new Intent();
        broadcast.setAction(Audio554122_PlaylistManager.BROADCAST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file apart from a missing or unreadable one.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Each status change updates the field and also writes to preferences, so it costs a
     * synchronous disk write.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatusPreference("STATUS", status);
    }

    private void writeStatusPreference(String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // reads the new value.
                editor.commit();
            }
        }
    }


    /**
     * Gives UNKNOWN when no status was ever written. A value left from an earlier run is returned
     * as it stands. The stored string is always an enum name written by setStatus, so valueOf can
     * parse it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers let other components check progress through preferences alone, without a
     * reference to the running service.
     */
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
     * A max age of 0 turns the freshness check off, so a load started with this intent accepts a
     * saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio554122_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return loadIntent;
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audio554122_PlaylistManager.BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status name is always included, so receivers can tell a cancellation from a failure;
     * filename and id are added only when they are not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audio554122_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


}
