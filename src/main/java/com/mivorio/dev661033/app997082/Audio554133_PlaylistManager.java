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
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time.
 * Each outcome goes out as a local broadcast, and the last status is persisted so getStatus can
 * see it from elsewhere.
 */
public class Audio554133_PlaylistManager extends IntentService {
	private static final String PFX = "com.mivorio.dev661033.app997082.Audio554133.PlaylistManager.";
	
	static final String ACTION_LOAD   = PFX + "action.LOAD";
	static final String ACTION_EXPAND = PFX + "action.EXPAND";
	static final String ACTION_SAVE   = PFX + "action.SAVE";
	static final String ACTION_CANCEL = PFX + "action.CANCEL";
	
	private static final String BCAST_PFX = PFX + "broadcast.";
	
	/** When a playlist has been loaded */
	static final String BCAST_PLAYLIST_LOADED = BCAST_PFX + "PLAYLIST_LOADED";
	
	/** When a playlist has not been loaded */
	static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PFX + "PLAYLIST_NOT_LOADED";
	
	/** When a playlist has been successfully saved */
	static final String BCAST_PLAYLIST_SAVED = BCAST_PFX + "PLAYLIST_SAVED";
	
	/** When a playlist has been expanded */
	static final String BCAST_PLAYLIST_EXPANDED = BCAST_PFX + "PLAYLIST_EXPANDED";

	/** When an error occurred */
	static final String BCAST_ERROR = BCAST_PFX + "ERROR";
					
	/**
	 * Extras use their own prefix, which does not include the Audio554133 part of PFX, so
	 * receivers must use these constants rather than build keys from PFX.
	 */
	private static final String EXTRA_PFX = "com.mivorio.dev661033.app997082.PlaylistManager.extra.";

	static final String EXTRA_FILENAME = EXTRA_PFX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PFX + "MAX_AGE_MILLISECS";

	/** The resource ID of a string array of the tracks' files */
	static final String EXTRA_FILES_RES_ID = EXTRA_PFX + "FILES_RES_ID";
	
	/** The resource ID of a string array of data AudioItem titles (according to resources in the values folder) */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PFX + "TITLES_RES_ID";

	/** The resource ID of a string array of data AudioItem descriptions (according to resources in the values folder) */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PFX + "DESCRIPTIONS_RES_ID";
	
	/** The resource ID of a string array of data AudioItem track types (according to resources in the values folder) */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PFX + "TRACK_TYPES_RES_ID";

	/** When expanding, whether to save the playlist under the filename specified in EXTRA_FILENAME */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PFX + "SAVE_AFTER_EXPANDING";

	/** Used for broadcasting the playlist ID */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PFX + "PLAYLIST_ID";

	/** For error and not-loaded broadcast messages */
	public static final String EXTRA_STATUS = EXTRA_PFX + "STATUS";

	/** Name of the shared preferences in which the status is persisted */
	private static final String PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554133.PlaylistManager";

	/** Preference key of the persisted status */
	private static final String PREF_STATUS = "STATUS";
	
	/** The current playlist loaded/expanded by this service */
	private static Playlist currentPlaylist = null;

	/**
	 * Static, so the playlist outlives each service instance. EXPAND takes it as input, and a
	 * successful LOAD or EXPAND replaces it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcastManager;
	
	/** An instance for processing loading and saving of the playlist's file */ 
	private volatile Playlist.PlaylistLoader playlistFile = null;

	/** The current expanding PlaylistBuilder instance */ 
	private volatile Playlist.PlaylistBuilder expander = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Whether the currently pending load, expand or save action  
	 * has been cancelled. This can only be cancelled from the UI thread
	 * so it should be volatile since we're dealing with different threads here.
	 */
	private volatile boolean cancelled;
	
	public Audio554133_PlaylistManager() {
		super("Audio554133_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An unfinished load is cancelled, but not while a save is in progress, so a file being
		// written is left to finish. An unfinished expand is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so CANCEL acts at once
			// instead of waiting behind the running action.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// This stops the service even with intents still queued, and onDestroy then
				// cancels any remaining work.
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
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before widening to
				// long.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default is a day
				// With a missing or empty filename, the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns, so a cancel during loading
					// reports CANCELLED_LOADING even if a playlist came back.
					if (!cancelled && !(playlistFile != null && playlistFile.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								
								final Intent result = new Intent();
								result.setAction(BCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
		
								// Assigned before the broadcast, so receivers calling
								// getCurrentPlaylist see the loaded playlist.
								currentPlaylist = playlist;
								result.putExtra(EXTRA_FILENAME, filename);
								result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(result);
							}
						} else {
							
							final Intent result = new Intent();
							result.setAction(BCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);

							// This holds whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(result);
						}
						
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get playlist to expand
				final Playlist givenPlaylist = currentPlaylist;
				
				if (givenPlaylist != null) {
					Playlist expandedPlaylist = null;
					
					// Basic playlist info
					String playlistID = givenPlaylist.id;
					// All four resource IDs are required. 0 is never a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test, and savePlaylist later rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, givenPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Expander
							expander = new Playlist.PlaylistBuilder(givenPlaylist.id, givenPlaylist.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								
								Playlist.PlaylistBuilder builder = expander;
								// Copy the playlist's attributes
								builder.author = givenPlaylist.author;
								builder.description = givenPlaylist.description;
								builder.link = givenPlaylist.link;
								builder.imageUrl = givenPlaylist.imageUrl;
								
								// Expand the playlist
								expandedPlaylist = builder.addTracks(
									filenames,
									titles,
									descriptions,
									trackTypes
								).build();
								
							}
							
						}
					}
					
					// This checks the builder's own cancel flag, which a CANCEL arriving during
					// the build sets.
					if (!(expander != null && expander.isCancelled())) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(givenPlaylist);
							
							if (expandedPlaylist != null) {
							
								final Intent result = new Intent();
								result.setAction(BCAST_PLAYLIST_EXPANDED);
								result.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast so receivers read the expanded
								// playlist.
								currentPlaylist = expandedPlaylist;
								result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcastManager.sendBroadcast(result);
							}

							// The save runs after the EXPANDED broadcast, so its result arrives as
							// a separate SAVED or error broadcast.
							if (save) savePlaylist(expandedPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current when the intent is handled, not when it
				// was sent.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
			
		}
	}

	/**
	 * Loads the playlist from the given file, unless it is older than maxAgeMillis
	 * (a non-positive maxAgeMillis accepts any age)
	 * @param filename the playlist's file
	 * @param maxAgeMillis the maximum age of the file in milliseconds
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Captured before loading, so the time spent loading does not count toward the
				// file's age.
				long timeMillis = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				// If the loader was cancelled, the status stays LOADING and null is returned. If it
				// reported an error, the status is ERROR_LOADING and null is returned.
				if (!playlistFile.isCancelled())
				if (!playlistFile.hasFailed()) {

					boolean fresh = true;
					
					// Test for staleness
					if (maxAgeMillis > 0) {
						// A file written 90,000,000 ms ago is stale under the default 86,400,000
						// ms limit. A negative age, meaning the timestamp is in the future, is
						// also treated as stale.
						long ageMillis = timeMillis - playlistFile.timestamp;
						if (ageMillis < 0 || ageMillis > maxAgeMillis) {
							fresh = false;
						}
					}
					
					if (fresh) {
						result = playlistFile.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified only for fresh playlists.
						AudioService.onPlaylistLoaded(result);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, distinct from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Saves the playlist under the given filename
	 * @param playlist the playlist to save
	 * @param filename the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Reassigning this field means onDestroy checks the saver, and it skips cancelling
			// while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) return;
			
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every change is written with commit(), which blocks until stored, so getStatus in another
	 * component sees it straight away.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
		
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus state = getStatus(contextWrapper);
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus state = getStatus(contextWrapper);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent result = new Intent(Audio554133_PlaylistManager.ACTION_LOAD, null, context, Audio554133_PlaylistManager.class);
		result.putExtra(Audio554133_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check, so a saved file of any age is accepted.
		result.putExtra(Audio554133_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)(0));
		return result;
	}

	/**
	 * Broadcasts that the playlist has been saved under the given filename
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		bcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * Broadcast on filename and playlist ID if not null
	 * @param filename
	 * @param playlistID
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// This reports the current status, so callers must call setStatus before broadcastError.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) bcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		broadcastManager.sendBroadcast(bcast);
	}
	
	/**
	 * This method returns the prefix of the actions and broadcasts of this class.
	 * @return
	 */
	public static String getActionPrefix() {
		return PFX;
	}

}
