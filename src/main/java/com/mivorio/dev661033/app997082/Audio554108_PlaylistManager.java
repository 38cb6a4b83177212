/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Load and expand store the resulting playlist in a static
 * field, and save writes whatever that field holds, so callers usually send LOAD, then EXPAND,
 * then SAVE. Every phase change goes through setStatus, which also writes the status name to
 * SharedPreferences so other components can poll it with the static status helpers. A CANCEL
 * intent is handled at once in onStartCommand on the main thread, which flags the service and
 * cancels the active loader or builder while the worker thread may still be using them.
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

public class Audio554108_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.mivorio.dev661033.app997082.Audio554108.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev661033.app997082.Audio554108.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev661033.app997082.Audio554108.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev661033.app997082.Audio554108.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast is sent through the LocalBroadcastManager with CATEGORY_DEFAULT, so
	 * receivers must be registered with that same manager.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app997082.Audio554108.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app997082.Audio554108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app997082.Audio554108.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app997082.Audio554108.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev661033.app997082.Audio554108.PlaylistManager.broadcast.ERROR";

	static final String PlaylistManager_EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
	static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PlaylistManager_EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
	static final String PlaylistManager_EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
	static final String PlaylistManager_EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
	static final String PlaylistManager_EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
	static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key under which setStatus stores the current PlaylistStatus name.
	 */
	static final String PlaylistManager_PREF_FILE = "com.mivorio.dev661033.app997082.Audio554108.PlaylistManager";
	static final String PlaylistManager_PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives this service instance: LOAD and EXPAND replace it, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand on the main thread cancels these while onHandleIntent on the
	 * worker thread is running them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it after their work and report a
	 * cancelled status.
	 */
	private volatile boolean cancelled;

	public Audio554108_PlaylistManager() {
		super("Audio554108_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper below can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write can finish; the expander is
		// cancelled in every status.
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
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach work already running; super still queues the intent, and onHandleIntent ignores
		// it.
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
				final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
				// When the extra is missing, the maximum age is one day (1000 * 60 * 60 * 24 =
				// 86,400,000 ms).
				final long maxAgeMillis = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The load has returned but may have been cancelled meanwhile; cancellation wins
				// over any playlist it produced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
						loadIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}
				} else {
					final Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carries the reason for the failure, such as STALE, NOT_FOUND or
					// ERROR_LOADING, as set by loadPlaylist.
					errorIntent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
					errorIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(errorIntent);
				}
		    
		    } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot of the static field, so this pass works on one playlist even if
				// another caller replaces it.
				final Playlist currentPlaylist = Audio554108_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = (currentPlaylist != null ? currentPlaylist.id : null);
				final String[] files;
				final String[] titles;
				final String[] descriptions;
				final String[] trackTypes;
		        final Playlist playlist;
				final int filesId = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename still follows the extra, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist == null) {
					playlist = null;
				} else {
					final Resources resources = getResources();
					if (resources == null) {
						playlist = null;
					} else {
						// Stored in the field so that a cancel arriving through onStartCommand or
						// onDestroy can stop this builder.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						if (expander == null) {
							playlist = null;
						} else {
							// Each id extra defaults to 0, which names no resource, so the caller
							// must pass ids of string arrays.
							files = resources.getStringArray(filesId);
							titles = resources.getStringArray(titlesId);
							descriptions = resources.getStringArray(descriptionsId); 
							trackTypes = resources.getStringArray(trackTypesId);
							// The builder takes the current playlist's metadata; the tracks
							// come from the resource arrays.
							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.description = currentPlaylist.description;
							expander.link = currentPlaylist.link;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during build is checked before the result is used, so a cancelled
				// expansion never replaces the current playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion; the static
						// field is replaced with the built one just below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							final Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio554108_PlaylistManager.currentPlaylist = playlist;
							loadIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
						// Saving runs in the same worker pass, so the SAVED or error broadcast
						// follows the EXPANDED broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
		        
		    } else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
				// Saves whatever the last LOAD or EXPAND stored; if nothing was stored,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

		    } else if (ACTION_CANCEL.equals(action)) {
		    	// cancelling is handled in onStartCommand
		    }
		}
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; every other outcome
     * returns null after setting the status that explains it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
        	playlist = null;
        } else {
	        try {
				// The time is taken before the load, so the age is measured from when the load
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
				} else {
					// Example: now 10,000, file timestamp 4,000 gives age 6,000; with a maximum of
					// 5,000 it is STALE. A timestamp later than now gives a negative age, which is
					// also stale, and a maximum of 0 or less accepts any age.
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			        	AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
        }
		return playlist;
    }

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename; on success it sends SAVED,
	 * and on bad input or an IOException it falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy sees the saving loader together with the SAVING
			// status and skips cancelling it.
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
	 * The field and the stored preference are updated together; broadcastError reads the field, so
	 * callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(PlaylistManager_PREF_STATUS, value);
	}

	private void putStatus(String key, PlaylistStatus value) {
	    final SharedPreferences preferences = getSharedPreferences(PlaylistManager_PREF_FILE, MODE_PRIVATE);
	    if (preferences != null) {
		    final SharedPreferences.Editor editor = preferences.edit();
		    if (editor != null) {
		    	editor.putString(key,  value.name());
		    	// commit writes synchronously, so the status is stored before any broadcast sent
		    	// after it and getStatus can see it.
		    	editor.commit();
		    }
	    }
	}

	/**
	 * Reads the status that setStatus stored, so any component with a context can check progress;
	 * it returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final String key = PlaylistManager_PREF_STATUS;
		final SharedPreferences preferences = ctx.getSharedPreferences(PlaylistManager_PREF_FILE, MODE_PRIVATE);
	    if (preferences != null) {
	    	if (preferences.contains(key)) {
	    		// valueOf throws IllegalArgumentException if the stored text is not the name of a
	    		// PlaylistStatus constant.
	    		result = PlaylistStatus.valueOf(preferences.getString(key, PlaylistStatus.UNKNOWN.name())); 
	    	}
	    }
	    return result;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app997082.Audio554108.PlaylistManager.";
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded this
	 * way is accepted however old it is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio554108_PlaylistManager.class);
		intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		intent.putExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
        final Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadIntent);
	}

	/**
	 * Sends the generic error broadcast with the current status name; the filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

}
