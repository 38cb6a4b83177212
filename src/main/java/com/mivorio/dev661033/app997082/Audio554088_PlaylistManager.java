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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. The current status
 * is also written to shared preferences, so other components can read it through the static
 * getters without binding to this service.
 */
public class Audio554088_PlaylistManager extends IntentService {
	private static String sActionPrefix = "com.mivorio.dev661033.app997082.Audio554088.PlaylistManager.";
	/** Prefix of the intent extras, which does not contain the audio id. */
	private static final String sExtraPrefix = "com.mivorio.dev661033.app997082.PlaylistManager.";

	/**
	 * Static, so it outlives each service instance. The broadcast methods replace it with the
	 * loaded or expanded playlist just before they notify receivers.
	 */
	private static Playlist currentPlaylist;
	/** Broadcasts statuses. */	private LocalBroadcastManager broadcaster;
	
	/** Status. */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by CANCEL and never cleared, so every later intent handled by this instance is also
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio554088_PlaylistManager() {
		super(Audio554088_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store created for saving is left alone, so a save in progress is not marked cancelled
		// when the service stops.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread straight away.
			// onHandleIntent would only see it after the running job finishes. The intent is still
			// passed to super and queued, which is why onHandleIntent has an empty CANCEL branch.
			if ((sActionPrefix +"action.CANCEL").equals(action)) {
				cancelled = true;
	
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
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
			if ((sActionPrefix +"action.LOAD").equals(action)) {
				handleActionLoad(intent);
			}
			else if ((sActionPrefix +"action.EXPAND").equals(action)) {
				handleActionExpand(intent);
			}
			else if ((sActionPrefix +"action.SAVE").equals(action)) {
				handleActionSave(intent);
			}
			else if ((sActionPrefix +"action.CANCEL").equals(action)) {
				// Do nothing.
			}
		}
	}

	/**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
	private void handleActionLoad(Intent intent) {
    	// Set status to loading
		setStatus(PlaylistStatus.LOADING);
	    
		// Get parameters.
        final String filename = intent.getStringExtra(sExtraPrefix +"extra.FILENAME");
        // The default is 24*60*60*1000 = 86,400,000 ms. Any value of 0 or less turns off the
        // staleness check in loadPlaylist.
        final long maxAgeMillis = intent.getLongExtra(sExtraPrefix +"extra.MAX_AGE_MILLISECS", 24*60*60*1000); // 24 hours in millisecs

        // Without a filename there is nothing to load.
        if (filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_LOADING);
        	broadcastError(filename, null);
        	return;
        }

        // Load the playlist.
        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        
        // If we have been canceled, then broadcast an error.
        if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
        	setStatus(PlaylistStatus.CANCELLED_LOADING);
    		broadcastError(filename, null);
        }
        // Else broadcast playlist loaded if loaded or not if not loaded.
        else if (playlist != null){
        	broadcastPlaylistLoaded(playlist, filename);
        }
        else {
        	broadcastPlaylistNotLoaded(filename);
        }
    }

    /**
     * Handle action Expand in the provided background thread.
     * This method will also save the playlist if it has been specified on the startup intent.
     */
	private void handleActionExpand(Intent intent) {
    	// Set status to expanding
		setStatus(PlaylistStatus.EXPANDING);

		// Get parameters.
        final Playlist oldPlaylist = currentPlaylist;
        // Expanding needs a playlist already set by an earlier load or by setCurrentPlaylist.
        if (oldPlaylist == null) {
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	broadcastError(null, null);
        	return;
        }
        Playlist newPlaylist = null;
        final String playlistId = oldPlaylist.id;
        // All four resource ids default to 0. Callers must supply real array ids, because
        // getStringArray throws Resources.NotFoundException for an id it cannot find.
        final int filesResID = intent.getIntExtra(sExtraPrefix +"extra.FILES_RES_ID", 0);
        final int titlesResID = intent.getIntExtra(sExtraPrefix +"extra.TITLES_RES_ID", 0);
        final int descriptionsResID = intent.getIntExtra(sExtraPrefix +"extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResID = intent.getIntExtra(sExtraPrefix +"extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra(sExtraPrefix +"extra.FILENAME");
        // An empty filename turns saving off. A null filename still passes this check, but
        // savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterLoading = !"".equals(filename) && intent.getBooleanExtra(sExtraPrefix +"extra.SAVE_AFTER_EXPANDING", false);
        
        // If not canceled, then expand.
        if (cancelled) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, oldPlaylist.id);
    		return;
        }
        else if (oldPlaylist != null) {
        	
	        Resources resources = getResources();
	    	if (resources != null) {
	    		builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
	    	    if (builder != null) {
	    	    	final String[] files = resources.getStringArray(filesResID);
	    	    	final String[] titles = resources.getStringArray(titlesResID);
	    	    	final String[] descriptions = resources.getStringArray(descriptionsResID);
	    	    	final String[] trackTypes = resources.getStringArray(trackTypesResID);
	    	    	
	    	    	builder.author = oldPlaylist.author;
	    	    	builder.description = oldPlaylist.description;
	    	    	builder.imageUrl = oldPlaylist.imageUrl;
	    	    	builder.link = oldPlaylist.link;
	    	        newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();    	    	
	    	    }
	    	} 
        }
        
        if (builder != null && builder.isCancelled()) {
	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, playlistId);
        }
        else {
	        // If the playlist has been expanded, then broadcast playlist expanded.
	        if (newPlaylist != null){
	        	setStatus(PlaylistStatus.EXPANDED);
	        	// AudioService is told with the old playlist before the broadcast replaces
	        	// currentPlaylist with the new one.
	        	AudioService.onPlaylistExpanded(oldPlaylist);
	        	broadcastPlaylistExpanded(newPlaylist);
	            
	        	// If saving, then save.
	        	if (saveAfterLoading) {
	        		savePlaylist(newPlaylist, filename);
	        	}
	        }
	        else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
	        }
        }
    }

    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     */
	private void handleActionSave(Intent intent) {
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist, intent.getStringExtra(sExtraPrefix +"extra.FILENAME"));
    }

	/**
	 * Loads the playlist from the given file unless it is older than the given age.
	 * @param filename
	 * @param maxAgeMillis
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				final long start = System.currentTimeMillis();
				store.load(this, filename);
	
				// On cancel, null is returned and the status stays LOADING; on failure it becomes
				// ERROR_LOADING. handleActionLoad then reports not loaded with that status, unless
				// it was cancelled.
				if (store.isCancelled() || store.hasFailed()) {
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Do nothing.
				} else {
					// store.timestamp is the save time in ms. For example, start
					// 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms, which is fresh
					// under the 86,400,000 default. A negative age, meaning a timestamp in the
					// future, is treated as stale.
					final long age = start - store.timestamp;
					final boolean isStale = maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis);
					if (isStale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
						
			        	AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The store field is replaced so that onDestroy and CANCEL act on the saving loader.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) {
				return;
			}
	
			try {
				store.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist is null, the filename is null or empty, or the save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the broadcast extras. The preference value feeds the static getters.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		putStatus("STATUS", status);
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preference file name is the action prefix without its trailing dot, the same name
		// putStatus writes to. Enum.valueOf throws IllegalArgumentException if the stored name is
		// not a PlaylistStatus constant.
		SharedPreferences appPrefs = context.getSharedPreferences(sActionPrefix.substring(0, sActionPrefix.length()-1), MODE_PRIVATE);
	    if (appPrefs != null && appPrefs.contains("STATUS")) {
	    	status = Enum.valueOf(PlaylistStatus.class, appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status =  getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status =  getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(sActionPrefix +"action.LOAD", null, context, Audio554088_PlaylistManager.class);
		intent.putExtra(sExtraPrefix +"extra.FILENAME", filename);
		// A max age of 0 means a load started through this intent is never treated as stale.
		intent.putExtra(sExtraPrefix +"extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void putStatus(final String status, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(sActionPrefix.substring(0, sActionPrefix.length()-1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(status, value.name());
				// commit() writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast that the playlist was loaded via local broadcast receiver.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(sActionPrefix +"broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			intent.putExtra(sExtraPrefix +"extra.FILENAME", filename);
			intent.putExtra(sExtraPrefix +"extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast that the playlist was expanded via local broadcast receiver.
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(sActionPrefix +"broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			intent.putExtra(sExtraPrefix +"extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast that the playlist was not loaded via local broadcast receiver.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(sActionPrefix +"broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set: NOT_FOUND, STALE, ERROR_LOADING, or LOADING if the loader
		// was cancelled.
		intent.putExtra(sExtraPrefix +"extra.STATUS", status.name());
		intent.putExtra(sExtraPrefix +"extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast that the playlist was saved via local broadcast receiver.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(sActionPrefix +"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(sExtraPrefix +"extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast an error message via local broadcast receiver with the status.
	 */
	private void broadcastError(String filename, String playlistId) {
    	final Intent intent = new Intent();
        intent.setAction(sActionPrefix +"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(sExtraPrefix +"extra.STATUS", status.name());
    	if (filename != null) {
    		intent.putExtra(sExtraPrefix +"extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
	        intent.putExtra(sExtraPrefix +"extra.PLAYLIST_ID", playlistId);
    	}
    	broadcaster.sendBroadcast(intent);
    }

	public static String getActionPrefix() {
		return sActionPrefix;
	}

}
