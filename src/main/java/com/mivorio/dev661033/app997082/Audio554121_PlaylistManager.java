/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, to a resource-driven PlaylistBuilder expansion, or to savePlaylist.
 * Every step records a PlaylistStatus through setStatus, which also persists it to shared
 * preferences so the static status queries can read it from other components. A finished playlist
 * is kept in the static currentPlaylist, which expand and save read, so a load or
 * setCurrentPlaylist must come before them. Cancel requests are handled in onStartCommand on the
 * main thread, so they can flag the running task while the worker is busy.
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

public class Audio554121_PlaylistManager extends IntentService {
	/**
	 * savePlaylist reuses loadTask, so it holds whichever load or save ran last. It is volatile
	 * because the main thread reads and cancels it while the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Last value passed to setStatus; broadcastError reads it to tell receivers which failure
	 * occurred.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
    /**
     * Shared by all instances and by other classes through the static accessors. A load or expand
     * replaces it before sending its success broadcast.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist currentPlaylist_) {
		currentPlaylist = currentPlaylist_;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}

	/* ____________________ Lifecycle Events ____________________ */
	public Audio554121_PlaylistManager() {
		super("Audio554121_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any onStartCommand or onHandleIntent, and
		// every outcome is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also runs through loadTask, so during SAVING the task is not marked cancelled and
		// the file write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread before super queues the intent, so a cancel takes effect at once
	    // even while onHandleIntent is busy with an earlier request on the worker thread.
	    if (null != intent) {
	        processAction(intent);
	    }
        return super.onStartCommand(intent, flags, startId);
	}

	private void processAction(Intent intent) {
        String action = intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
        	// The flag makes the later checks in onHandleIntent report CANCELLED_* states. The
        	// loader state is set directly to stop a running load, and stopSelf leads to
        	// onDestroy, which cancels whatever is still pending or running.
        	cancelled = true;
        	if (loadTask != null) {
        		loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    		if (expandTask != null) {
    			expandTask.cancel();
    		}
    		stopSelf();
        }
	}

	/* _________________ Intent Service Lifecycle _________________ */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a stored playlist older than 86,400,000 ms (24 hours) counts as
			// stale. createLoadIntent passes 0, which loadPlaylist treats as no age limit.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
			Playlist playlist = null;
			// A missing or empty filename fails before any loader is created; when the filename is
			// null, the error broadcast carries no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loadPlaylist returns because a cancel leaves status at LOADING and
			// playlist null, which would otherwise be reported as not loaded.
			if (cancelled || (loadTask != null && loadTask.isCancelled() || (expandTask != null && expandTask.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				// Reached for NOT_FOUND, STALE or ERROR_LOADING; the status extra lets receivers
				// tell these apart.
				Intent intentResponse = new Intent();
				intentResponse.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
				intentResponse.putExtra(EXTRA_STATUS, status.name());
				intentResponse.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentResponse);
			} else {
				if (null != playlist) {
					Intent intentResponse = new Intent();
					intentResponse.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so a receiver calling getCurrentPlaylist sees
					// this playlist.
					currentPlaylist = playlist;
					intentResponse.putExtra(EXTRA_FILENAME, filename);
					intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentResponse);
				}
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The four resource ids name string arrays that are passed together to addTracks; each
			// defaults to 0 when its extra is absent.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id; 
			}
			// A null filename passes the empty-string test below, so with the save flag set a save
			// is still attempted, and savePlaylist then reports ERROR_SAVING.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Save after expanding only if requested and the filename isn't an empty string
			final boolean savePlaylist = !"".equals(filename) && 
			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
			Playlist expandedPlaylist = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// A cancel seen here stops the request before the builder is created or any resource
			// array is read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist != null ? playlist.id : null);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// Get arrays of filenames, titles, descriptions and track types from the resources
					expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expandTask != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles  = resources.getStringArray(titlesResId);
						final String[] descriptions  = resources.getStringArray(descriptionsResId);
						final String[] trackTypes  = resources.getStringArray(typesResId);
						// Only the tracks come from the resources; the id, title, author, image,
						// description and link are carried over from the current playlist.
						expandTask.author = playlist.author;
						expandTask.imageUrl = playlist.imageUrl;
						expandTask.description = playlist.description;
						expandTask.link = playlist.link;
						expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during addTracks or build is caught here, before the null
			// check, so it is reported as CANCELLED_EXPANDING and not as an error.
			if (expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Still null when getResources returned null or when build produced nothing.
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent intentResponse = new Intent();
					intentResponse.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers reading currentPlaylist get the
					// expanded version.
					currentPlaylist = expandedPlaylist;
					intentResponse.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(intentResponse);
				}
				// The save runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
				// first and then PLAYLIST_SAVED or ERROR.
				if (savePlaylist) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the last load, expand or setCurrentPlaylist left; a null playlist
			// makes savePlaylist report ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
		// Cancel intents still reach this queue because onStartCommand calls super, so this branch
		// only consumes them.
		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// now is read before the load, so the time spent loading does not count toward age.
			long now = System.currentTimeMillis();
			loadTask.load(this, filename);
			// A cancel returns without a new status, so status stays LOADING; the caller decides
			// between cancelled and not loaded. A failure sets ERROR_LOADING.
			if (loadTask.isCancelled() || loadTask.hasFailed()) {
				if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long age = now - loadTask.timestamp;
			// With maxAgeMillis 86,400,000, a timestamp 2 hours old gives age 7,200,000 and is
			// FRESH, while one 25 hours old gives 90,000,000 and is STALE. A timestamp after now
			// gives a negative age, which is STALE unless maxAgeMillis is 0 or less. STALE returns
			// null.
			if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
				playlist = loadTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else {
				setStatus(PlaylistStatus.STALE);
			}
		} 
		catch (FileNotFoundException e) {
			// FileNotFoundException is caught ahead of its superclass IOException, so a missing
			// file gives NOT_FOUND and any other read error gives ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Input is checked up front so no loader is created for a missing playlist or filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// SAVING was set just before, so an onDestroy during this write leaves the task in
		// loadTask uncancelled.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null) {
			return;
		}
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/* _____________________ Status Management _____________________ */
	private void setStatus(PlaylistStatus status) {
		// Kept in memory for broadcastError and written to preferences so getStatus can read it
		// without a service instance.
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so the stored status is current before the broadcast that
		// follows.
		editor.commit();
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences == null) {
			return status;
		}
		// With no stored value the result is UNKNOWN. A stored name that matches no constant would
		// make valueOf throw IllegalArgumentException.
		if (!preferences.contains("STATUS")) {
			return status;
		}
		return PlaylistStatus.valueOf(
				preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	/* ____________________________ Actions ____________________________ */
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the persisted status, so they answer from preferences even when no
		// service instance exists.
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

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check, so this intent loads the file whatever its
		// timestamp.
		Intent intentLoad = new Intent(ACTION_LOAD, null, context, Audio554121_PlaylistManager.class);
	    intentLoad.putExtra(EXTRA_FILENAME, filename);
	    intentLoad.putExtra(EXTRA_MAX_AGE, 0L);
		return intentLoad;
	}

	 /* ___________________ Broadcast Messaging ___________________ */
    private void broadcastSaved(String filename) {
	    Intent intentResponse = new Intent();
	    intentResponse.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
	    intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
		intentResponse.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intentResponse);
    }

	private void broadcastError(String filename, String playlistId) {
		Intent intentResponse = new Intent();
		intentResponse.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries the state set just before the call, such as ERROR_SAVING or
		// CANCELLED_LOADING. The filename and id extras are omitted when null.
		intentResponse.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentResponse.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentResponse);
	}

	/* ___________________ Constants ___________________ */
	private static final String PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554121.PlaylistManager";
	/**
	 * Also starts every broadcast action this service sends, so receivers can build their filters
	 * from getActionPrefix.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554121.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Extras use a different prefix from actions, so receivers must use these constants and not
	 * build keys from ACTION_PREFIX.
	 */
	static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082." + "PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
}
