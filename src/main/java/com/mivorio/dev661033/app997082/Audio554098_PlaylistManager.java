/*
 * Runs playlist loading, expanding and saving as a queued background service and reports each
 * outcome to the app through local broadcasts. A LOAD reads a playlist file, rejects it if it is
 * older than an allowed age, and otherwise makes it the shared current playlist. An EXPAND
 * rebuilds the current playlist with tracks from four string-array resources and can save the
 * result. A SAVE writes the current playlist to a file. Each step records its status both in a
 * volatile field and in shared preferences, so other components can poll it through the static
 * helpers.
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

/**
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are shared
 * between those threads.
 */
public class Audio554098_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554098.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554098.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR"; 

	// Extras for LOADED, EXPANDED and ERROR broadcasts
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Extras for intents and broadcasts
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Extras for LOAD intents
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// Extras for EXPAND intents
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, which
	 * checks it to avoid cancelling an active save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance. It is set only when a load or expand
	 * succeeds (in broadcastLoaded and broadcastExpanded), and EXPAND and SAVE both fail unless a
	 * LOAD has succeeded first.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio554098_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio554098_PlaylistManager() {
		super("Audio554098_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Sets the loader's state field directly rather than calling a cancel method; a running loader
	 * is assumed to notice the flag itself.
	 */
	@Override
	public void onDestroy() {
		// Ensure any Loader is cancelled unless a Playlist is being saved
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = LoaderState.CANCELLED;
		}
		
		// Ensure any Expander is cancelled
		if (playlistExpander != null && 
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * CANCEL is handled here because onHandleIntent works through its queue in order, so a cancel
	 * queued behind a long load would arrive too late. The intent is still passed to super and
	 * queued, and onHandleIntent then ignores it. The cancelled flag is never cleared within this
	 * instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Ensure any Loader is cancelled
			if (playlistLoader != null) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
			
			// Ensure any Expander is cancelled
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// Stop the service
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	//========================================================================================
	// Getting and setting status
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio554098_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio554098_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio554098_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
	}

	//========================================================================================
	// Utility methods to create Intents
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, 
				null, context, Audio554098_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename); 
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); 
		return intent;
	}
	
	//========================================================================================
	// Handle each type of Intent
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				// An empty or missing filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load the Playlist if the file has been modified within the required Period
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load and overrides its result. A playlist that
				// was already loaded, marked FRESH and passed to AudioService is still reported as
				// CANCELLED_LOADING, and it does not become the current playlist.
				if (cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				}
				else {
					// EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = Audio554098_PlaylistManager.getCurrentPlaylist();

				// If original Playlist hasn't been loaded then we can't expand it
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Saved before expansion so that error broadcasts can name the playlist even when
				// no new one is built.
				String cachedPlaylistId = currentPlaylist.id;
				// Each resource id defaults to 0 when its extra is absent.
				// Resources.getStringArray throws Resources.NotFoundException for an id it cannot
				// resolve, so callers must supply all four ids.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test. For example, with save requested
				// but no filename, saveAfterExpanding is true, and savePlaylist then rejects the
				// null and broadcasts ERROR_SAVING after the EXPANDED broadcast.
				boolean saveAfterExpanding = 
					!"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cachedPlaylistId);
					return;
				}
				
				// Expand the Playlist from the resource arrays
				else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so that onStartCommand or onDestroy can cancel the
						// build from the main thread while addTracks and build run here.
						playlistExpander = 
							new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.link = currentPlaylist.link;
							playlist = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// Checked before the result, so an expander cancelled partway through is reported
				// as cancelled even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cachedPlaylistId);
					return;
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the playlist as it was before expansion; the built one
					// reaches listeners only through broadcastExpanded.
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					// broadcastExpanded replaces the current playlist with the expanded one, and
					// the save below writes that same object.
					broadcastExpanded(playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, cachedPlaylistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If none has been loaded, savePlaylist
				// receives null and broadcasts ERROR_SAVING.
				Playlist playlist = Audio554098_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	//========================================================================================
	// Loading
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// Assigned to the field before load so a CANCEL arriving during the read can reach it.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final Context context = this;
				// Age is measured from just before the load. For example, with a max age of
				// 86400000 and a file modified 2 h earlier, the age is 7200000, so the playlist is
				// fresh. A negative age means timestamp is later than now.
				long now = System.currentTimeMillis();
				playlistLoader.load(context, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// The timestamp is read only after a load that neither failed nor was
					// cancelled, so it belongs to the file just read.
					long lastModifiedAge = now - playlistLoader.timestamp;
					// With a positive maximum age, a Playlist whose age is negative or
					// greater than the maximum age is stale
					if (maxAgeMillis <= 0 || (lastModifiedAge >= 0 && lastModifiedAge <= maxAgeMillis)) { 
						playlist = playlistLoader.getPlaylist(context);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				// Catch order matters: FileNotFoundException is a subclass of IOException, so it
				// must come first to map to NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	//========================================================================================
	// Saving
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//========================================================================================
	// Broadcasting events
	
	private void broadcastLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Make it the current Playlist
			Audio554098_PlaylistManager.setCurrentPlaylist(playlist);
			
			// Indicate what we did
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Make it the current Playlist
			Audio554098_PlaylistManager.setCurrentPlaylist(playlist);
			
			// Indicate what we did
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS is read from the status field, so this must run after loadPlaylist has set the
	 * reason.
	 */
	private void broadcastNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when known. Receivers tell load, expand and save
	 * failures apart by EXTRA_STATUS, which holds the status set just before this call.
	 */
	private void broadcastError(final String filename, final String cachedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (cachedPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, cachedPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
