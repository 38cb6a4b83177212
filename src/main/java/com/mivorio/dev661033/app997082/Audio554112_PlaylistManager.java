/*
 * Runs playlist jobs on the worker thread: LOAD reads a stored playlist and checks its age, EXPAND
 * rebuilds the current playlist with tracks from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in memory and in shared
 * preferences. Each outcome goes out as a local broadcast carrying the filename, playlist id or
 * status name. A static current playlist links the jobs: LOAD and EXPAND set it, and EXPAND and
 * SAVE read it, so EXPAND or SAVE sent before anything sets it fails. CANCEL sets a flag and
 * cancels the active loader and builder, and the worker checks these after each blocking step.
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
 * IntentService runs queued intents one at a time on a worker thread. Cancel is handled in
 * onStartCommand on the main thread so it can reach a job already running. Status is persisted so
 * other components can query it through getStatus.
 */
public class Audio554112_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * These extra keys are package-visible because the broadcasts below carry them, so receivers
	 * in this package read results by the same keys.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Only the loaded and not-loaded actions are public; the expanded, saved and error actions
	 * stay private to this class.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * This is the preferences file and key under which setStatus persists the status name, and
	 * getStatus reads it back.
	 */
	private static final String STATUS_PREFS = "com.mivorio.dev661033.app997082.Audio554112.PlaylistManager";
	static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread in onDestroy; broadcastError copies
     * its name into every error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by CANCEL and never reset, so after a cancel this instance reports every later LOAD
     * and EXPAND as cancelled until it is destroyed; SAVE does not check it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives service instances and is shared through the two accessors with other
     * classes in the package.
     */
    private static Playlist currentPlaylist;

	/**
	 * These hold the loader and builder of the running job so that main-thread code in
	 * onStartCommand and onDestroy can cancel them; playlistFile is replaced by a new loader for
	 * each load and each save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio554112_PlaylistManager() {
        super("Audio554112_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent sends every result through this instance, so it must exist before the
        // first intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A pending or running loader is marked cancelled except while status is SAVING, so a save
		// under way is not flagged as cancelled at teardown.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The CANCEL intent is still passed to super and queued, and onHandleIntent ignores it
            // when it arrives.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents still queued,
                // which leads to onDestroy.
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
                // A missing max age defaults to 86400000 ms (24 hours); createLoadIntent passes 0,
                // which loadPlaylist treats as no age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // An empty or missing filename fails with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAge);
                // The result is used only if neither the cancel flag, the loader nor a leftover
                // builder reports cancellation; otherwise even a loaded playlist is dropped and
                // CANCELLED_LOADING goes out as an error.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (p != null) {
						if(p != null) {
                            Intent i = new Intent();
                            i.setAction(Audio554112_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current only after the cancellation check, and
                            // EXPAND and SAVE then work on it.
                            setCurrentPlaylist(p);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        // A null result without cancellation means STALE, NOT_FOUND or
                        // ERROR_LOADING, and the status extra tells receivers which one.
                        Intent i = new Intent();
                        i.setAction(Audio554112_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current; with none it fails with
                // ERROR_EXPANDING.
                final Playlist source = getCurrentPlaylist();
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // Each id defaults to 0 when absent and names a string-array resource; the arrays
                // go to addTracks as files, titles, descriptions and track types.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag, and an empty filename turns it off here; a null filename
                // still passes and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist p = source;
                // A cancel that arrived before this job started ends it before any builder is
                // made, and the current playlist stays unchanged.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    p = null;
                    return;
                } else if (p != null) {
                    Resources r = getResources();
                    if (r != null) {
						// The new builder takes the source id and title and then the metadata
						// fields below; addTracks supplies the tracks from the four arrays.
						playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
                        if (playlistExpander != null) {
							String[] files = r.getStringArray(filesId);
                            String[] titles = r.getStringArray(titlesId);
                            String[] descriptions = r.getStringArray(descriptionsId);
                            String[] trackTypes = r.getStringArray(trackTypesId);
                            playlistExpander.description = p.description;
                            playlistExpander.imageUrl = p.imageUrl;
                            playlistExpander.author = p.author;
                            playlistExpander.link = p.link;
                            p = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            p = null;
                        }
                    } else {
                        p = null;
                    }
                }
                // If the builder was cancelled while building, that outcome wins over any playlist
                // it returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist, while the built playlist p
                    // replaces it as current just after.
                    AudioService.onPlaylistExpanded(source);
					if(p != null) {
                        Intent i = new Intent();
                        i.setAction(Audio554112_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(p);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(i);
                    }
                    // The save runs in the same job, so its SAVED or error broadcast follows the
                    // expanded broadcast.
                    if (saveAfterExpanding) {
						savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports SAVED or ERROR_SAVING; with no
				// current playlist or no filename it goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    /**
     * Blocks on the loader and returns a playlist only when the file is fresh; every other outcome
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled loader that has not failed sets no status here, so status stays
                // LOADING and the caller's cancellation check reports it.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // The loader's timestamp field is the stored time in ms. Example: maxAge
                    // 86400000 with a file stored 25 h ago gives age 90000000, so it is STALE and
                    // p stays null. A negative age, meaning a stored time in the future, is also
                    // treated as stale.
                    long age = (now - playlistFile.timestamp);
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
						// getPlaylist is called only for a fresh file, and AudioService hears of
						// it before the caller makes it current.
						p = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

	/**
	 * Success returns after broadcasting SAVED; a null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
			// The new loader wraps p and replaces playlistFile, so a CANCEL during the save
			// reaches it, while onDestroy leaves it alone because status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(p);
			if(playlistFile == null) {
				return;
			}
			try {
                playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
            } catch (IOException ioe) {
				ioe.printStackTrace();
			}
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * Kept in memory and persisted. commit() writes synchronously, so getStatus in another
     * component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS_KEY, newStatus);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so that getStatus can turn it back with valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last persisted status, so it reflects the latest job even after the service has
     * stopped; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	/**
	 * A max age of 0 turns off the staleness check, so a playlist loaded through this intent
	 * counts as FRESH whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio554112_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
    }

	private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every failure shares one action, so the status name lets receivers tell ERROR_LOADING,
        // CANCELLED_LOADING, ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING apart.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

	/**
	 * Returns the shared start of the action and broadcast prefixes; the extra keys do not begin
	 * with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app997082.Audio554112.PlaylistManager.";
	}
}
