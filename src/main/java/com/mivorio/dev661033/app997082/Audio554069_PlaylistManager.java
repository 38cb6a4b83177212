/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts carrying a filename, playlist id or
 * status name. The playlist that was last loaded or expanded is held in a static field shared with
 * the package, so expand and save act on whatever the previous step stored there. Every step
 * records its status both in a volatile field and in private shared preferences, so other
 * components can poll progress through the static status helpers. A cancel intent is handled in
 * onStartCommand on the main thread, before it is queued, so it can stop a load or expand that is
 * already running.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Actions supported:<br>
 * {@link #ACTION_LOAD}<br>
 * {@link #ACTION_EXPAND}<br>
 * {@link #ACTION_SAVE}<br>
 * {@link #ACTION_CANCEL}<br>
 *
 * Broadcasts generated:<br>
 * {@link #BROADCAST_PLAYLIST_LOADED}<br>
 * {@link #BROADCAST_PLAYLIST_NOT_LOADED}<br>
 * {@link #BROADCAST_PLAYLIST_EXPANDED}<br>
 * {@link #BROADCAST_PLAYLIST_SAVED}<br>
 * {@link #BROADCAST_ERROR}<br>
 *
 */
public class Audio554069_PlaylistManager extends IntentService {
    // Action String constants
    private static final String ACTION_PREFIX =
            "com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Default maximum age of a playlist loaded from file
    public static final long DEFAULT_MAX_PLAYLIST_AGE = 24L * 60 * 60 * 1000;

    // Broadcast local constants
    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev661033.app997082.Audio554069.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Shared Preferences
    private static final String MANAGER_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key under which setStatus stores the enum name, in a preferences file named after
     * ACTION_PREFIX without its trailing dot.
     */
    private static final String STATUS_PREF = "STATUS";

    // Extra param names
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Resource ids of string arrays; an absent extra reads as 0, so callers of ACTION_EXPAND must
     * supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns the age check in loadFromFile off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Local broadcasts are delivered only to receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio554069_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio554069_PlaylistManager");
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
        // Created here rather than in the constructor because the service context is not ready
        // until onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading (unless saving) or expanding that's occurring
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist reuses the loader field for writing, so while SAVING the loader is left
            // running to finish the file.
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the running request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which repeats the cancellation of any pending or
                // running loader and expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent then reaches the empty CANCEL branch
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		// A null intent returns without changing status or broadcasting.
		if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Status is written before validation, so even an empty filename passes through
            // LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 24×60×60×1000 = 86,400,000 ms, one day; createLoadIntent passes 0,
            // which disables the age check.
            final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);

            Playlist loadedPlaylist = null;

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                loadedPlaylist = loadFromFile(filename, maxPlaylistAge);

                // Cancellation is checked after the load returns, so a cancel during loading
                // yields CANCELLED_LOADING even if a playlist was read; an expander cancelled
                // earlier on this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    // Broadcast loaded event
                    if (loadedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						setCurrentPlaylist(loadedPlaylist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Broadcast not loaded event
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadFromFile left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs an earlier successful load or expand to have set the current
            // playlist.
            Playlist basePlaylist = getCurrentPlaylist();
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            final String baseId = basePlaylist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving here; a null filename passes this test, but
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
					// The builder starts from the base id and title; the other metadata is copied
					// below, and the tracks come from the four resource arrays.
					expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

						// Copy metadata
						expander.description = basePlaylist.description;
						expander.link = basePlaylist.link;
						expander.imageUrl = basePlaylist.imageUrl;
						expander.author = basePlaylist.author;

						expandedPlaylist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
								.build();
                    }
                }
            }
			// A cancellation during building takes priority over any built result.
			if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, baseId);
            } else {
				if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the base playlist before currentPlaylist is replaced
                    // and before the expanded broadcast goes out.
                    AudioService.onPlaylistExpanded(basePlaylist);

					// Broadcast expanded event
					if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

					// Saves the new current playlist, which sends its own SAVED or ERROR broadcast
					// after the EXPANDED one.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, baseId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
			// May be null if nothing was loaded yet; savePlaylist then reports ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelled via onStartCommand, which is called by Android before invoking intent service
        }
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. If the loader
     * is cancelled, the status stays LOADING; if it fails without throwing, it is ERROR_LOADING.
     */
    private Playlist loadFromFile(final String filename, final long maxPlaylistAge) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel it from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading is not counted toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1,000 and now 5,000 give age 4,000, within the 86,400,000
                    // default, so FRESH; a timestamp later than now gives a negative age and STALE
                    // unless the check is disabled.
                    long age = now - loader.timestamp;
                    if (maxPlaylistAge <= 0
                            || (age >= 0 && age <= maxPlaylistAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist only when it is fresh.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the general one to be reachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any failed guard or IOException falls through to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy leaves it alone while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the error reporting below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the status extra of broadcasts; the preference makes the value readable
        // through getStatus.
        status = newStatus;
        putStatus(STATUS_PREF, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        // MODE_PRIVATE keeps the status file readable only by this app.
        SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so getStatus sees the value as soon as setStatus
                // returns.
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise maps the stored name back with
     * valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            String name = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a request is in progress that would replace the current playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while the current playlist is being written or rebuilt.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age is set to 0, so a file loaded through this intent is accepted however old its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filenameOrUrl) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio554069_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameOrUrl);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio554069_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the filename to tell which save finished.
        broadcast.putExtra(Audio554069_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status name is always attached; filename and playlist id only when non-null, so
     * receivers should check for absent extras.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Lets other classes build action strings under this service's prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
