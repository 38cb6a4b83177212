/*
 * An IntentService that loads a playlist file, expands the current playlist with tracks taken from
 * resource string arrays, and saves it, reporting each outcome through local broadcasts. Load,
 * expand and save intents run one at a time on the worker thread in onHandleIntent, while a cancel
 * intent is caught on the main thread in onStartCommand so it can flag the loader or builder that
 * is running. The static currentPlaylist ties the steps together: a successful load or expansion
 * replaces it, and expand and save read it. Each step sets a status that is kept in a volatile
 * field and also committed to shared preferences, so static helpers holding only a context can
 * query progress.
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

public class Audio554105_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554105.PlaylistManager.";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/** Filename */
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
	
	/** Playlist maximum age, in milliseconds. A value of 0 indicates that it may be any age. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource ids of string arrays used by expansion; when an extra is absent, the id read is 0.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Carries a PlaylistStatus name, as produced by name(), in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554105.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Static, so the playlist outlives the service instance and can be read through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for a load and also the one created for a save, so cancelling it can touch
	 * either.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and checked by the load and expand handling.
	 */
	private volatile boolean cancelled;
	
	public Audio554105_PlaylistManager() {
		super("Audio554105_PlaylistManager");
	}
	
	// Prefix shared by this service's actions and broadcasts
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Try to cancel playlist loading and expansion
		
		// A save in progress is left to complete
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state  = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
    	// This runs on the main thread before the intent is queued, so a cancel reaches a loader
    	// or builder that is still working on an earlier intent.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			
    			// Cancel current activity
    			if (playlistLoader != null) {
    				playlistLoader.state = LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			
    			stopSelf();
    		}
    	}
    	
		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra gives 24 h = 86,400,000 ms; 0 turns the age check off, as
				// createLoadIntent does.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				
				// A null filename sends an error broadcast without a filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Loading was cancelled
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// loadPlaylist returns null without setting a status when cancelled, so
						// the status is still LOADING until it is set here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						
						if (playlist != null) {
							// Successfully loaded a playlist
							broadcastLoaded(filename, playlist);
						}
						else {
							// Playlist could not be loaded
							final Intent bcastIntent = new Intent();
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// or ERROR_LOADING.
							bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(bcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final int trackTypesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int filesResId;
				final String filename;
				final boolean saveAfterExpanding;
				Playlist playlist = null;
				
				// Read once, so every later step uses the same playlist even if setCurrentPlaylist
				// is called meanwhile.
				final Playlist loadedPlaylist = currentPlaylist;
				final String playlistId;
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this check, and
					// savePlaylist then rejects it, ending in ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					
					// A cancel that came in before this intent was handled stops the expansion
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel the
							// build from the main thread.
							expander = new PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							
							if (expander != null) {
								// The four arrays are passed to addTracks together.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies the current playlist's metadata so the built playlist
								// keeps it.
								expander.author = loadedPlaylist.author;
								expander.repeatMode = loadedPlaylist.repeatMode;
								expander.shuffleMode = loadedPlaylist.shuffleMode;
								expander.description = loadedPlaylist.description;
								
								playlist = expander.
										addTracks(files, titles, descriptions, trackTypes).
										build();
							}
						}
					}
					
					
					
					// Checked before the success branch, so a cancelled build reports cancellation
					// even if it still returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// We were cancelled - set status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Cancelled
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(loadedPlaylist);

						// Inform any general subscribers
						if (playlist != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(bcastIntent);
						}
						
						if (saveAfterExpanding) {
							// The save runs in the same intent, so the status moves EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Error expanding
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Error expanding
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Each of
	 * these except cancel sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		// Load playlist
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);

				// When the loader was cancelled, neither branch runs and no status is set; the
				// caller detects the cancellation itself.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// Example: with maxAgeMillisecs 86,400,000 and a timestamp 100,000,000 ms
					// before now, age is 100,000,000, which is over the limit, so the status is
					// STALE and null is returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						
						// A negative age means the system clock has gone backwards
						setStatus(PlaylistStatus.STALE);
					}
					else {
						
						playlist = playlistLoader.getPlaylist(this);
						
						// Set result 
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist before the loaded broadcast, which is
						// sent by the caller.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Caught ahead of IOException because FileNotFoundException is a subclass, so a
				// missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Wraps the playlist in a new loader, replacing the one from any earlier load.
			playlistLoader = new PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
				// Returns so the error status and broadcast below run only on bad input or an
				// IOException.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
				// FileNotFoundException also extends IOException
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Error saving the list.
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// kept in a field for fast status checking
		this.status = status;
		
		// also persisted so it can be read through getStatus
		writeStatus(PREFERENCE_STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes the value before it returns, so the stored status is current
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCE_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the stored value rather than the field, so callers outside the service see the last
	 * committed status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	//BROADCAST
	private void broadcastSaved(String filename) {
		// The filename is sent as given; savePlaylist only calls this after a save that succeeded.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers of the loaded broadcast can read it
		// at once.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so callers must call setStatus first for the broadcast to carry
		// the right reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Each optional extra is left out when its value is null, so receivers should check for
		// its presence.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	// builds an intent that loads the given playlist file whatever its age
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio554105_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passed as a long so getLongExtra reads it; an int 0 would not be read and would give the
		// 24 h default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	

}
