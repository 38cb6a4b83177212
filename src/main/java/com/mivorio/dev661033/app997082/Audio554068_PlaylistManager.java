/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the Intent action and reporting each outcome through local broadcasts. A
 * load reads a playlist file through PlaylistLoader and keeps it only if its timestamp is within a
 * maximum age. An expand builds a new playlist from the current one plus tracks from four
 * string-array resources via PlaylistBuilder, and can then save it. A save writes the current
 * playlist through PlaylistLoader. The current playlist is held in a static field shared between
 * jobs, and every status change is also written to shared preferences. Cancel intents are caught
 * on the main thread and set volatile state that the worker checks after its job returns.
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

public class Audio554068_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.mivorio.dev661033.app997082.Audio554068.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554068.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String BROADCAST_ACTION_PREFIX = PREFIX + "broadcast.";
	/**
	 * Extra keys use their own prefix, not PREFIX, so the value returned by getActionPrefix does
	 * not cover them.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.extra.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Both the action names and the broadcast names start with this prefix, so a receiver can
	 * match either group by it.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * only a CANCEL intent sets it, and nothing in this class clears it afterwards.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the job in progress so that onStartCommand and onDestroy, running on the main thread,
	 * can mark it cancelled.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Mirrors the stored preference; broadcastError and the NOT_LOADED broadcast read it to tell
	 * receivers why a job ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance; EXPAND and SAVE read it, while a successful LOAD
	 * or EXPAND replaces it.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Audio554068_PlaylistManager() {
        super("Audio554068_PlaylistManager");
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save, loader holds the PlaylistLoader doing the write, so it is left alone and
		// the save can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) { // not saving: abort as the service is being destroyed
				loader.state = LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during a save.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
    	// CANCEL must be handled here because onHandleIntent may still be busy with an earlier
    	// job; the intent is still passed to super, which queues it, and onHandleIntent then
    	// ignores it.
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
    	if (intent == null)
    		return;
    	final String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Without the extra, the limit is 86400000 ms (24 hours); createLoadIntent sends 0,
    		// which loadPlaylist treats as no age limit.
    		final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    		} else {
    			final Playlist result = loadPlaylist(filename, maxAgeMilliseconds);
    			// Cancellation is checked before the result, so a load stopped by CANCEL reports
    			// CANCELLED_LOADING even if a playlist came back; an expander left from an earlier
    			// job counts too.
    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    			} else if (result != null) {
    				if (result != null) {
    					final Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The current playlist is replaced before the broadcast, so receivers
    					// calling getCurrentPlaylist see the new one.
    					setCurrentPlaylist(result);
    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
    					broadcaster.sendBroadcast(broadcastIntent);
    				}
    			} else {
    				final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status gives the reason set by loadPlaylist (STALE, NOT_FOUND or
					// ERROR_LOADING).
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
    			}
    		}
    	} else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Expanding needs a playlist from an earlier load or expand in this process.
    		final Playlist input = getCurrentPlaylist();
    		if (input == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		final String playlistId = input.id;
    		// Resource ids of the string arrays to expand the playlist with
    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Requires the flag and a filename that is not empty; a null filename passes this
    		// test, but savePlaylist then reports ERROR_SAVING.
    		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		Playlist output = null;
    		if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, input.id);
				return;
    		} else if (input != null) {
    			// Expand new playlist from the existing playlist
    			final Resources resources = getResources();
    			if (resources == null) {
    				// pointless trying to expand a playlist if resources not available...
    			} else {
        			// The builder is given the input's id and title, and the input's metadata is
        			// copied onto it before tracks are added from the four parallel arrays.
        			expander = new PlaylistBuilder(input.id, input.title);
        			if (expander != null) {
        				final String[] files = resources.getStringArray(filesResId);
        				final String[] titles = resources.getStringArray(titlesResId);
        				final String[] descriptions = resources.getStringArray(descriptionsResId);
        				final String[] trackTypes = resources.getStringArray(trackTypesResId);
                		expander.author = input.author;
                		expander.imageUrl = input.imageUrl;
                		expander.description = input.description;
                		expander.link = input.link;
        				output = expander.addTracks(files, titles, descriptions, trackTypes).build();
        			}
    			}
    		} 
    		// CANCEL may cancel the builder while addTracks runs; this check comes before the
    		// output check, so a cancel is reported even if a playlist was built.
    		if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
    		} else if (output != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// AudioService is told about the input playlist before the current playlist is
    			// replaced by the output.
    			AudioService.onPlaylistExpanded(input);
				if (output != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(output);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, output.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// The save runs after the EXPANDED broadcast, so receivers get that first, then
				// either SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(output, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
    	} else if (ACTION_SAVE.equals(action)) {
    		// Works on whatever playlist the last load or expand left current.
    		setStatus(PlaylistStatus.SAVING);
    		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
    	} else if (ACTION_CANCEL.equals(action)) {
    		// handled in onStartCommand
    	}
    }

	/**
	 * Returns a playlist only when its status becomes FRESH; otherwise it returns null and leaves
	 * the reason in status. If the loader is cancelled without failing, status stays LOADING, and
	 * onHandleIntent's cancellation check reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before loading, so the time the load takes is not
				// counted in the file's age.
				final long nowTimestampMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long datestampMilliseconds = loader.timestamp;
					final long ageMilliseconds = nowTimestampMilliseconds - datestampMilliseconds;
					// A limit of 0 or less accepts any age, and a timestamp in the future
					// (negative age) counts as stale. For example, with a limit of 86400000 and an
					// age of 90000000, the playlist is STALE and null is returned.
					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Replaces loader with a saving PlaylistLoader, which onDestroy leaves running because status
	 * is SAVING. A null playlist, a null or empty filename, or an IOException all end at the
	 * ERROR_SAVING report below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error report, which every other path reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    /*
     * The status is also kept in shared preferences so that other components can find out the current
     * status without subscribing to the Playlist manager's broadcasts.
     */
    private void setStatus(final PlaylistStatus status) {
    	// The field is set before the preference, so a broadcast sent next on this thread carries
    	// the new status.
    	this.status = status;
    	putStatusPref(PREF_STATUS, status);
    }
    
    private void putStatusPref(String key, PlaylistStatus value) {
    	final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so other components reading the preference through
				// getStatus see the new status before the next broadcast.
				editor.commit();
			}
		}
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read the preference, not the field, so any component can call them without a
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
    }
    
    /**
     * Builds an explicit intent for this service; a max age of 0 accepts the file however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio554068_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The current status name tells receivers which job failed and how; the filename and playlist
	 * id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
