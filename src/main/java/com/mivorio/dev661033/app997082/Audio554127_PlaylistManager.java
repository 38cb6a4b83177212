package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists.
 */
public class Audio554127_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;						/* Indicates the current status */
	private volatile Playlist.PlaylistLoader loader;										/* The PlaylistLoader object */
	private volatile Playlist.PlaylistBuilder expander;									/* The PlaylistBuilder object */
	private volatile boolean cancelled;														/* Set to true by cancel events */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;				/* Sends broadcasts */

	/**
	 * Static so other components can read the latest playlist through getCurrentPlaylist; access
	 * is not synchronized.
	 */
	private static Playlist currentPlaylist;												/* Static reference to the playlist */

	/* Constructor */
	public Audio554127_PlaylistManager() {
		super("Audio554127_PlaylistManager");
	}
	
	/* Sets the current playlist from outside the service. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/* Returns the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()	{
		// While SAVING, the loader field holds the save job assigned by savePlaylist, so it is
		// left running.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time; a cancel queued there would only arrive after the running load or
			// expand finished.
			if ("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The super call still queues every intent, CANCEL included; it reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is 86400000 ms, which is 24 hours. createLoadIntent
				// always passes 0, which turns the check off.
				long maxAge = intent.getLongExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after the load returns, so a cancel during loading
					// discards even a playlist that loaded. The expander check can see an expander
					// left over from an earlier EXPAND.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast is sent, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;						/* Store in static reference */
								i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", fileName);
								i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                    broadcastManager.sendBroadcast(i);
							}
						}
						else {
							/* Playlist not loaded, so broadcast as such */
							Intent i = new Intent();
							i.setAction("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", fileName);
		                    broadcastManager.sendBroadcast(i);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist baseList = currentPlaylist;
				if (baseList != null) {
					final String playlistId = baseList.id;
					// All four extras must name string-array resources, because getStringArray is
					// called on each of them.
					int filesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);				
					String saveAsFileName = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
					// A missing FILENAME extra is null, not "", so it can still enable autoSave.
					// savePlaylist then reports ERROR_SAVING.
					boolean autoSave = (!"".equals(saveAsFileName) && intent.getBooleanExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseList.id);
						return;
					}
					else if (baseList != null) {
						Resources r = this.getResources();
						if (r != null) {
							expander = new Playlist.PlaylistBuilder(baseList.id, baseList.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.link = baseList.link;
								expander.author = baseList.author;
								expander.description = baseList.description;
								expander.imageUrl = baseList.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins even when expand() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the base list, and is called before currentPlaylist is replaced
						// with the expanded one.
						AudioService.onPlaylistExpanded(baseList);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;							/* Store in static reference */
							i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                    broadcastManager.sendBroadcast(i);
						}
						if (autoSave) {
							// Saving runs on this same worker thread after the EXPANDED broadcast,
							// and it replaces the loader field.
							savePlaylist(playlist, saveAsFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if ("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.action.CANCEL".equals(action)) {
				/* Nothing implemented here */
			}
		}
	}
	
	/**
	 * Loads a playlist from a local file.
	 * 
	 * @param playlistFileName The filename to be loaded.
	 * @param maxAgeMillisecs The maximum age of the file; zero or less disables the check.
	 * 
	 * @return The Playlist object, or null if the playlist could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
			    loader.load(this, playlistFileName);
			    if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = (now - loader.timestamp);
					// Example: maxAge 86400000 and a file modified 25 hours ago give fileAge
					// 90000000, so the file is stale. A negative age, from a file dated in the
					// future, is also stale. A maxAge of 0 or less is never stale.
					boolean isStale = (maxAgeMillisecs > 0 ? (fileAge < 0L || fileAge > maxAgeMillisecs) : false);
					if (isStale) {
						// A stale file returns null, which leads to PLAYLIST_NOT_LOADED with
						// STATUS STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
			    } else if (loader.hasFailed()) {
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
		return result;
	}
	
	/**
	 * Writes the playlist to a file.
	 * 
	 * @param playlist The playlist object.
	 * @param playlistFileName The playlist file to be written to.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means later CANCEL intents and onDestroy act on this save
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFileName);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}
	
	/**
	 * Updates the status field and preferences.
	 * 
	 * @param newStatus The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every status change is also persisted, so other components can read it through
		// getStatus.
		persistStatus("STATUS", newStatus);
	}

	/**
	 * Persists the status to preferences, for outside retrieval. 
	 * 
	 * @param statusKey The key used for persistence.
	 * @param statusValue The value.
	 */
	private void persistStatus(String statusKey, PlaylistStatus statusValue) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(statusKey, statusValue.name());
				// commit() writes synchronously, so getStatus in another component sees the value
				// at once. Blocking is acceptable on the worker thread.
				ed.commit();
			}
		}
	}
	
	/**
	 * Retrieves the playlist status of this service, for external components.
	 * 
	 * @param context The context of the calling component.
	 * @return The status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf needs the stored text to be an existing constant name, so renaming a
				// PlaylistStatus constant breaks reading values stored earlier.
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}
	
	/**
	 * Determines if the service is in the expanding state.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reflects the last persisted status, which nothing in this class resets when the service
		// stops.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines if the service is loading or expanding. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines if the service is saving or expanding. 
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Constructs an Intent suitable for starting the PlaylistManager to load a playlist. 
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.action.LOAD", null, context, Audio554127_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", playlistFileName);
		/* A max age of 0 disables the staleness check. */
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Sends a broadcast on completion of saving.
	 */
	private void broadcastSaved(String playlistFileName) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", playlistFileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Sends a broadcast and sets extras, on an error condition. 
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field at call time, so callers set the status first.
		i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Gets the prefix for broadcast action Strings. 
	 */
	public static String getActionPrefix() {
		// Every action and broadcast string of this service starts with this prefix.
		return "com.mivorio.dev661033.app997082.Audio554127.PlaylistManager.";
	}
}
