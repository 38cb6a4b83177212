/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * storing each step's status in a field and in shared preferences and reporting each outcome
 * through local broadcasts. A load reads a file through a PlaylistLoader, checks its age and
 * stores the result as the static current playlist. An expand takes that current playlist, builds
 * a new one from four string-array resources, replaces it and can then save it. A save writes the
 * current playlist. A cancel intent is caught in onStartCommand on the main thread, which sets the
 * volatile flag and cancels the loader or expander that the worker is running.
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
 * Handles one load, expand or save intent at a time on a worker thread. The status of each step is
 * mirrored into shared preferences so other components can read it with getStatus.
 */
public class Audio554124_PlaylistManager extends IntentService {
	// Constants
	// =================================================================
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554124.PlaylistManager.";
	/** Prefix shared by all intent extras */
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.extra.";
	/**
	 * Actions are matched by string equality in onStartCommand and onHandleIntent;
	 * createLoadIntent is the only factory here, and it builds LOAD intents.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them,
	 * and each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/** Error broadcasts carry the status and, where known, the filename
	 * and the playlist id */
	private static final String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * This resolves to the same key as EXTRA_FILENAME, so requests and replies use one filename
	 * key.
	 */
	private static final String BROADCAST_EXTRA_FILENAME = 
		EXTRA_PREFIX + "FILENAME";
	private static final String BROADCAST_EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST_EXTRA_STATUS = 
		EXTRA_PREFIX + "STATUS";
	
	/**
	 * Package-private so that getStatus and other classes read the same preferences file, where
	 * the status is kept as the enum name.
	 */
	static final String PREFERENCES_FILENAME = "com.mivorio.dev661033.app997082.Audio554124.PlaylistManager";
	private static final String PREFS_STRING_STATUS = "STATUS";
	
	/**
	 * The current playlist is static, so it outlives any one service instance. Load and expand
	 * write it on the worker thread, and expand and save read it, with no locking.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Maximum age of a loaded playlist in milliseconds; zero or less accepts any age */
	private static final String EXTRA_LOCAL_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/** Reference to the resources holding tracks to expand into files  */
	private static final String EXTRA_FILES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/** Reference to the resources holding track titles */
	private static final String EXTRA_TITLES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/** Reference to the resources holding track descriptions */
	private static final String EXTRA_DESCRIPTIONS_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/** Reference to the resources holding track types */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/** Flag that asks that the expanded playlist be saved to the file named by EXTRA_FILENAME */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/** Name of the playlist file to load or save */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	// Manager's mutable state
	// =================================================================
	/** Status of the last operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Reference to the currently running file loader or saver */
	private volatile Playlist.PlaylistLoader loader;
	/** Reference to the currently running file expander */
	private volatile Playlist.PlaylistBuilder expander;
	/** Set once a cancel action has been received */
	private volatile boolean cancelled;
	/** Reference to the app's local broadcaster */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The name passed to the superclass names the worker thread.
	 */
	public Audio554124_PlaylistManager() {
		super("Audio554124_PlaylistManager");
	}
	
	@Override public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so it must be set before the first intent is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While the status is SAVING the loader is left alone, so a save in progress is not marked
	 * cancelled. Otherwise a pending or running loader is flagged CANCELLED through its state
	 * field. The expander is cancelled whatever the status.
	 */
	@Override public void onDestroy() {
		// Cancel any work in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which is the only way a cancel can
	 * reach work that the worker thread is already doing.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            // Nothing here resets this flag, so later load and expand intents handled by this
	            // same instance also end as cancelled.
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
		// The superclass also queues the cancel intent, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the extras are read, so getStatus callers see it for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				String localFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long ageInMillisecs = intent.getLongExtra(EXTRA_LOCAL_MAX_AGE, 
						86400000L);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				// createLoadIntent passes a max age of 0, which turns the age check off.
				if (localFilename != null && !"".equals(localFilename)) {
					Playlist p = loadPlaylist(localFilename, ageInMillisecs);
					// Cancellation is checked after loading, so a playlist that did load is still
					// reported as CANCELLED_LOADING if the service flag, the loader or the
					// expander was cancelled meanwhile.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (p != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so a receiver
							// that calls getCurrentPlaylist sees the new one.
							Audio554124_PlaylistManager.setCurrentPlaylist(p);
							resultIntent.putExtra(BROADCAST_EXTRA_FILENAME, localFilename);
							resultIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, p.id);
		                		broadcaster.sendBroadcast(resultIntent);
						} else {
							Intent returnIntent = new Intent();
							returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							returnIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
							returnIntent.putExtra(BROADCAST_EXTRA_FILENAME, localFilename);
		                		broadcaster.sendBroadcast(returnIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(localFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(localFilename, null);
				}
		    } else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
		        // Expand works on whatever playlist the last load or expand stored. With none, it
		        // reports ERROR_EXPANDING with neither filename nor id.
		        Playlist unexpandedPlaylist = Audio554124_PlaylistManager.getCurrentPlaylist();
		        if (unexpandedPlaylist != null) {
			        String currentPlaylistId = unexpandedPlaylist.id;
			        Playlist playlist = null;
			        // Missing extras default to 0, so each of the four must be given as a valid
			        // string-array resource id.
			        int filesId = intent.getIntExtra(EXTRA_FILES_ID, 0);
			        int titlesId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
			        int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
			        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			        // A save needs the flag and a filename that is not "". A missing filename
			        // still passes this test, because "".equals(null) is false, and savePlaylist
			        // then reports ERROR_SAVING.
			        boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        if (cancelled) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, unexpandedPlaylist.id);
			        } else if (unexpandedPlaylist != null) {
			        	Resources r = getResources();
			        	if (r != null) {
			        		// The expander is stored in the field before building, so
			        		// onStartCommand or onDestroy can cancel it during addTracks or build.
			        		this.expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
			        		if (expander != null) {
				            	String files[] = r.getStringArray(filesId);
								String titles[] = r.getStringArray(titlesId);
								String descriptions[] = r.getStringArray(descriptionsId);
								String trackTypes[] = r.getStringArray(trackTypesResId);
				        		// Append the existing details
				        		expander.author = unexpandedPlaylist.author;
				        		expander.description = unexpandedPlaylist.description;
				        		expander.imageUrl = unexpandedPlaylist.imageUrl;
				        		expander.link = unexpandedPlaylist.link;
				        		// Add the resource arrays and build the expanded playlist
				        		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			        		}
			        	}
			        }
			        
			        // Cancellation is checked again after building. The status guard keeps a
			        // second error broadcast from following the one the early cancelled branch
			        // already sent.
			        boolean cancelledExpanding = cancelled || (expander != null && expander.isCancelled());
			        if (cancelledExpanding) {
				        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
					        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					        broadcastError(null, currentPlaylistId);
				        }
			        } else if (playlist != null) {
				        // AudioService is handed the unexpanded playlist, and this happens before
				        // the EXPANDED broadcast.
				        setStatus(PlaylistStatus.EXPANDED);
				        // Notify the service 
				        AudioService.onPlaylistExpanded(unexpandedPlaylist);

				        if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio554124_PlaylistManager.setCurrentPlaylist(playlist);
							resultIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
		                		broadcaster.sendBroadcast(resultIntent);
				        }

				        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
				        // first and then SAVED or ERROR.
				        if (save) {
				            savePlaylist(playlist, saveFilename);
			            }
			        } else  {
				        setStatus(PlaylistStatus.ERROR_EXPANDING);
				        broadcastError(null, currentPlaylistId);
			        }
		        } else {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
		        }
		        
		    } else if (ACTION_SAVE.equals(action)) {
		        // Save the current playlist, playa! 
		        setStatus(PlaylistStatus.SAVING);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // A null current playlist or filename makes savePlaylist report ERROR_SAVING.
		        Playlist playlist = Audio554124_PlaylistManager.getCurrentPlaylist();
		        savePlaylist(playlist, filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		        // Cancellation is handled in onStartCommand
		    }
	    }
	}

	// Private operations
	// =================================================================
	
	/**
	 * 
	 * @param filename The name of the file holding the saved list
	 * @param ageInMillisecs maximum accepted age of the playlist; zero or
	 * less accepts any age
	 */
	private Playlist loadPlaylist(String filename, long ageInMillisecs) {
		Playlist result = null;
		// The loader is stored in the field before load runs, so a cancel from onStartCommand can
		// set its state while the file is being read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, and the file's stored timestamp is compared
				// with it.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null; a failed one that
				// throws nothing sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Test the playlist's age
					long playlistAgeInMillisecs = now - loader.timestamp;
					// Example: with the default 86400000 and a timestamp two hours old, the age is
					// 7200000, which gives FRESH. A timestamp in the future gives a negative age,
					// which is STALE unless the limit is 0 or less.
					if (ageInMillisecs <= 0 || (playlistAgeInMillisecs >= 0 && playlistAgeInMillisecs <= ageInMillisecs )) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify the service 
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
	 * Wraps the playlist in a new loader held in the shared loader field. On success it sets
	 * SAVED, broadcasts the filename and returns. Every other path falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, 
			String filename) {
		if (playlist != null 
				&& filename != null && !"".equals(filename)) {
			// Set again here because the expand path calls this without having set SAVING.
			setStatus(PlaylistStatus.SAVING);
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
	 * The field serves this instance. The preference serves getStatus, and commit writes it
	 * synchronously before the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
	    // broadcastError reads this field, so callers must set the status before broadcasting an
	    // error.
	    this.status = newStatus;
	    putStatusPreference(PREFS_STRING_STATUS, newStatus);
	}
	
	private void putStatusPreference(String name, PlaylistStatus value) {
	    SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
	    }
	}
	
	
	// static methods
	// =================================================================
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored name
		// is not a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains(PREFS_STRING_STATUS)) {
	            String statusName = prefs.getString(PREFS_STRING_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
	    }
	    return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// Each of these helpers reads the preference once, so it reflects the last setStatus of
		// any instance, not the live field.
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
	
	/**
	 * A max age of 0 makes the load accept a playlist of any age, unlike the one-day default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio554124_PlaylistManager.ACTION_LOAD, null, context, Audio554124_PlaylistManager.class);
		intent.putExtra(Audio554124_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio554124_PlaylistManager.EXTRA_LOCAL_MAX_AGE, 0L);
		return intent;
	}
	
	// Broadcast helpers
	
	private void broadcastSaved(String filename) {
		// A SAVED broadcast carries only the filename, with no status and no playlist id.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The status extra comes from the field. A null filename or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
			broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Every action and broadcast name in this class starts with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
