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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Status is
 * mirrored into preferences so other components can query it through the static helpers. CANCEL is
 * intercepted in onStartCommand.
 */
public class Audio554120_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances and outlives each one. Both broadcasts set it before they
	 * are sent.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds whichever loader last loaded or saved, so onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio554120_PlaylistManager() {
		super("Audio554120_PlaylistManager");
	}
	
	/**
	 * Set the playlist used throughout the app.
	 *
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Return the playlist currently used throughout the app.
	 *
	 * @return the playlist
	 */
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
		
		// An in-progress save is deliberately left to finish; only loading is cancelled here. The
		// expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because queued intents run serially, so a CANCEL reaching
			// onHandleIntent would only arrive after the current job had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();

			}
		}

		// Still enqueues every intent, CANCEL included; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Set loading status
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 24 h = 86,400,000 ms. createLoadIntent passes 0, which turns the age
				// check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// Null or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load playlist
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Check for cancellation
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Cancellation wins even if loading succeeded, and the current playlist is
					// left unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Playlist could not be loaded (stale, missing or unreadable)
				if (loadedPlaylist == null) {
					// Covers STALE, NOT_FOUND and ERROR_LOADING. EXTRA_STATUS carries whichever
					// status loadPlaylist set, so listeners can tell these apart.
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadedIntent);
				} else
				{
					//Tell everyone the playlist has loaded
					
					if (loadedPlaylist != null) {
						
						/*
						 * Send broadcast message: PLAYLIST_LOADED
						 * - Listeners should get the new playlist from PlaylistManager.getCurrentPlaylist
						 */
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Save the playlist for reuse by listeners
						Audio554120_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
						
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						

						// Sent only after setCurrentPlaylist, so listeners reading
						// getCurrentPlaylist on receipt see the new playlist.
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				
				// Set expanding status
				setStatus(PlaylistStatus.EXPANDING);
				
				// Retrieve params

				Playlist playlist = getCurrentPlaylist();

				// Expanding needs a playlist from an earlier load.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				
				// All four array IDs must be supplied. 0 is never a valid resource ID, so
				// getStringArray would throw Resources.NotFoundException.
				final int trackFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int trackDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// Expand playlist
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(trackFilesId);
							final String[] titles = resources.getStringArray(trackTitlesId);
							final String[] descriptions = resources.getStringArray(trackDescriptionsId);
							final String[] types = resources.getStringArray(trackTypesId);
							// Carries the source playlist's author, description, image and link
							// over into the expanded playlist.
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.link = playlist.link;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				
				// Check for cancellation
				if (expander != null && expander.isCancelled()) {
					// Checked again after build, because a cancel may arrive while expansion runs.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Check for errors
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else
				{
					// Set expanded status
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);
					
					//Tell everyone the playlist has been expanded
					
					if (expandedPlaylist != null) {
						
						/*
						 * Send broadcast message: PLAYLIST_EXPANDED
						 * - Listeners should get the new playlist from PlaylistManager.getCurrentPlaylist
						 */
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Save the playlist for reuse by listeners
						Audio554120_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						// Same ordering rule as PLAYLIST_LOADED: the current playlist is set
						// first.
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// Save the playlist for subsequent runs
					if (save) {
						// Runs after EXPANDED is broadcast, so the final status becomes SAVED or
						// ERROR_SAVING rather than EXPANDED.
						savePlaylist(expandedPlaylist, filename);
					}
					
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				// Set saving status
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist or a missing filename yields ERROR_SAVING and an error
				// broadcast.
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Load a playlist from the given file.
	 *
	 * @param filename the file to load a playlist from
	 * @param maxAgeMillis (optional) maximum age of the playlist before it's considered stale 
	 * @return the Playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Captured before loading, so the time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				
				// Load playlist
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					
					final long age = now - playlistLoader.timestamp;
					
					// Example: maxAgeMillis 86,400,000 with a timestamp 25 h old gives age
					// 90,000,000, so the playlist is STALE. A negative age (timestamp in the
					// future) is also treated as stale. maxAgeMillis <= 0 skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// Must stay ahead of the IOException handler because FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Save a playlist to the given file.
	 *
	 * @param playlist the playlist to save
	 * @param filename the file to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set saving status
		setStatus(PlaylistStatus.SAVING);

		// Create a playlist loader/saver based on the active playlist
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		
		// This replaces the playlistLoader field, and onDestroy skips cancelling it while the
		// status is SAVING.
		try {
			
			// Save the playlist
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Save our current status to preferences and locally to an instance variable.
	 *
	 * @param status the new status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcasts; the preference serves getStatus callers
		// outside the service.
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * Save a status value to preferences under the given key.
	 *
	 * @param key identify what type of status this is
	 * @param status the new status value
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				ed.commit();
			}
		}
	}
	
	/**
	 * Look up the most recent status from preferences.
	 *
	 * @param contextWrapper the application context
	 * @return the status value
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant, so renaming a constant breaks previously stored values.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * Check whether we're currently in the playlist expanding status or not.
	 *
	 * @param contextWrapper
	 * 				the application context
	 * @return true, if playlist is expanding
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Reads the persisted value, so the answer still holds after the service has stopped.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check whether we're currently in any of the playlist loading/expanding statuses or not.
	 *
	 * @param contextWrapper the application context
	 * @return true, if playlist is loading/expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || 
						status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check whether we're currently in any of the playlist saving/expanding statuses or not.
	 *
	 * @param contextWrapper the application context
	 * @return true, if playlist is saving/expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Create an Intent to load a playlist from the given file.
	 *
	 * @param context the application context
	 * @param filename the file to load a playlist from
	 * @return the Intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
				Audio554120_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the staleness check, so a readable file is always accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Inform everyone that a playlist has been saved to a file.
	 *
	 * @param filename the file the playlist has been saved to 
	 */
	private void broadcastSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Inform everyone that an error has occurred.
	 *
	 * @param filename (optional) the file involved in the error
	 * @param playlistId (optional) the playlist involved in the error
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the error status first, so this reports why the operation failed.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	

	/**
	 * Must match ACTION_PREFIX so receivers can build the broadcast action names.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.";
	}
	
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554120.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Differs from ACTION_PREFIX. Senders and receivers must use these exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Shared by putStatus and getStatus; changing it loses the stored status.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_FILE = "com.mivorio.dev661033.app997082.Audio554120.PlaylistManager";
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
}
