/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome as a local broadcast whose action starts with ACTION_PREFIX. Each status change is
 * also written to private SharedPreferences, so the static helpers such as getStatus can answer
 * from any ContextWrapper without a service instance. onHandleIntent dispatches on the intent
 * action: a load goes through loadPlaylist and a PlaylistLoader, an expand rebuilds the current
 * playlist from four string-array resources in buildPlaylist and may then call savePlaylist, and a
 * save writes the current playlist. Cancel requests are caught in onStartCommand and mark the
 * volatile fields that the worker checks after each step. Expand and save read the static current
 * playlist, so an earlier load, expand or setCurrentPlaylist call must have filled it.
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

public class Audio554056_PlaylistManager extends IntentService {
	/**
	 * Shared by every caller in the process and null until a load or expand succeeds or
	 * setCurrentPlaylist is called; onHandleIntent replaces it before sending the loaded or
	 * expanded broadcast.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Reads the value that writeStatus stores under "STATUS", so the preferences file name here
	 * must match the one in writeStatus; with no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554056.PlaylistManager", 
				Context.MODE_PRIVATE);
		if( sp != null ) {
			if( sp.contains("STATUS") == true )
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand replaces the
	 * current playlist and may save it afterwards.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when maxAgeMilliSecs > 0, so a stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio554056_PlaylistManager.ACTION_LOAD, null, context, 
				Audio554056_PlaylistManager.class);
		intent.putExtra(Audio554056_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio554056_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	/**
	 * Every action and broadcast action is built on this prefix, and getActionPrefix exposes it so
	 * receivers can recognise this service's broadcasts.
	 */
	static private final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554056.PlaylistManager.";
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
    static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * The extra keys are not built from ACTION_PREFIX, so a receiver has to match these full
     * literals.
     */
    static private final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static private final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static private final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
    static private final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
    /**
     * Preference key for the stored status; getStatus reads the same literal.
     */
    static private final String STATUS = "STATUS";
    
    static private final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + 
    		"broadcast.PLAYLIST_LOADED";
    static private final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + 
    		"broadcast.PLAYLIST_NOT_LOADED";
    static private final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + 
    		"broadcast.PLAYLIST_EXPANDED";
    static private final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + 
    		"broadcast.PLAYLIST_SAVED";
    static private final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + 
    		"broadcast.ERROR";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder of the current job are volatile because onStartCommand and onDestroy
     * touch them from the main thread while onHandleIntent is still using them on the worker.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a cancel request and never cleared, so each later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

	public Audio554056_PlaylistManager() {
		super("Audio554056_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so the file write can finish; only a pending or
		// running load is marked cancelled.
		if( status != PlaylistStatus.SAVING ) {
			if( store != null && (store.isPending() == true || store.isRunning() == true) ) {
                // Cancel previous loading
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( builder != null && (builder.isPending() == true || builder.isRunning() == true) ) {
            // Cancel previous expanding
            builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel has to be handled here because IntentService queues intents and runs them one
		// at a time, so a cancel queued behind a running load would only reach onHandleIntent
		// after that load finished.
		if( intent != null && ACTION_CANCEL.equals(intent.getAction()) == true ) {
            cancelled = true;
            if( store != null ) {
                // Set cancel on previous loading/saving
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Cancel previous expanding
            if( builder != null )
            	builder.cancel();
			stopSelf();
		}

		// The cancel intent is still queued as well; onHandleIntent sees it later and does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) ) {
    			setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra the default age limit is one day, 24 * 60 * 60 * 1000 =
            	// 86,400,000 ms; createLoadIntent always sends 0 instead.
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24 * 60 * 60 * 1000);
    			// Attempt to load the new playlist
            	Playlist loadedPlaylist = null;
    			// A null or empty filename fails at once with ERROR_LOADING and no load is
    			// attempted.
    			if( filename != null && "".equals(filename) == false ) {
    				loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
    			} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
    			}
    			// Cancellation is checked after the load because the loader can be marked
    			// cancelled from the main thread while load() runs, and a cancelled load returns
    			// null without setting any error status.
    			if( cancelled == true || 
    					(store != null && store.isCancelled() == true) || 
    					(builder != null && builder.isCancelled() == true) ) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
    			} else if( loadedPlaylist != null ) {
    	            if ( loadedPlaylist != null ) {
	    	            Intent playlistLoadedIntent = new Intent();
	    	            playlistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	    	            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // The static playlist is replaced before the broadcast goes out, so a
		                // receiver that calls getCurrentPlaylist gets the new one.
		                Audio554056_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
		                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		                localBroadcastManager.sendBroadcast(playlistLoadedIntent);
    	            }
        			return;
    			} else {
    				// Send broadcast intent indicating original load failed
    				Intent failedLoadingIntent = new Intent();
    				failedLoadingIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
    				failedLoadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
    				// ERROR_LOADING, so receivers can tell an old file from a missing or
    				// unreadable one.
    				failedLoadingIntent.putExtra(EXTRA_STATUS, status.name());
    				failedLoadingIntent.putExtra(EXTRA_FILENAME, filename);
    				localBroadcastManager.sendBroadcast(failedLoadingIntent);
    			}
            } else if( ACTION_EXPAND.equals(action) ) {
    			setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = currentPlaylist;
            	if( playlist == null ) {
                	// Nothing to expand
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
            	}
            	final String expandedPlaylistId = playlist.id;
            	// Each missing resource id defaults to 0, so callers must supply all four ids for
            	// buildPlaylist to read its arrays.
            	final int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int audioTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs both the flag and a non-empty filename; a null filename passes this
            	// test, but savePlaylist then rejects it with ERROR_SAVING.
            	final boolean saveAfterExpanding = "".equals(filename) == false && 
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			// Attempt to expand the playlist
            	Playlist expandedPlaylist = buildPlaylist(playlist, audioFilesResId, audioTitlesResId, 
            			audioDescriptionsResId, audioTrackTypesResId);
    			// buildPlaylist sets this status and sends its own error broadcast when it stops
    			// early on cancellation, so returning here avoids a second broadcast.
    			if( status == PlaylistStatus.CANCELLED_EXPANDING ) {
    				// Already reported by buildPlaylist
    				return;
    			} else if( builder != null && builder.isCancelled() == true ) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, expandedPlaylistId);
        			return;
    			} else if( expandedPlaylist != null ) {
	    			setStatus(PlaylistStatus.EXPANDED);
			        // AudioService is given the playlist that was expanded, not the new object
			        // returned by the builder.
			        AudioService.onPlaylistExpanded(playlist);
	            	if( expandedPlaylist != null ) {
	            		// Send a broadcast to indicate the playlist changed
	                    Intent playlistExpandedIntent = new Intent();
	                    playlistExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                Audio554056_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                localBroadcastManager.sendBroadcast(playlistExpandedIntent);
	            	}
	            	// savePlaylist moves the status to SAVING and then SAVED or ERROR_SAVING, and
	            	// sends its own broadcast after the expanded one.
	            	if( saveAfterExpanding == true ) {
	            		savePlaylist(expandedPlaylist, filename);
	        			return;
	            	}
            	} else {
                	// Expanding failed
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, expandedPlaylistId);
            	}
            	return;
            } else if( ACTION_SAVE.equals(action) ) {
    			setStatus(PlaylistStatus.SAVING);
    			// Saves whatever playlist is current; if there is none, savePlaylist reports
    			// ERROR_SAVING.
    			savePlaylist(Audio554056_PlaylistManager.getCurrentPlaylist(), 
    					intent.getStringExtra(EXTRA_FILENAME));
    			return;
            } else if( ACTION_CANCEL.equals(action) ) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Leaves the status FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a playlist only when
     * FRESH; a cancelled load returns null and keeps the LOADING status. The loader is stored in
     * the field so a cancel request or onDestroy can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist loadedPlaylist = null;
    	// Attempt to load the new playlist
    	store = new Playlist.PlaylistLoader();
        if ( store != null ) {
            FileNotFoundException fileNotFoundEx = null;
            IOException ioEx = null;
        	try {
        		// The time is taken before load() so that time spent reading the file does not
        		// count toward the playlist's age.
        		long now = System.currentTimeMillis();
    			store.load(this, filename);
    			if( store.isCancelled() == true || store.hasFailed() == true ) {
    				loadedPlaylist = null;
    				if( store.isCancelled() == false )
    					setStatus(PlaylistStatus.ERROR_LOADING);
    			} else {
        			// See if playlist is too old
        			long storeAgeMilliSecs = now - store.timestamp;
        			// With a one-day limit, a playlist stamped 90,000,000 ms ago is stale because
        			// 90,000,000 > 86,400,000; a negative age, meaning a timestamp in the future,
        			// is treated as stale too.
        			if(maxAgeMilliSecs > 0 && (storeAgeMilliSecs < 0 || storeAgeMilliSecs > maxAgeMilliSecs)) {
            			setStatus(PlaylistStatus.STALE);
    				} else {
    					loadedPlaylist = store.getPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
				        // AudioService hears of a fresh load here, before onHandleIntent sends the
				        // loaded broadcast.
				        AudioService.onPlaylistLoaded(loadedPlaylist);
    				}
    			}
			} catch (FileNotFoundException ex) {
				fileNotFoundEx = ex;
			} catch (IOException ex) {
				ioEx = ex;
			}
			if( fileNotFoundEx != null ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} else if( ioEx != null ) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
    	return loadedPlaylist;
    }

    /**
     * Copies id, title, author, link, description and imageUrl from the given playlist into a new
     * builder, then adds tracks from four resource string arrays that are passed together to
     * addTracks. Returns null when cancelled, when no playlist is given or when resources are
     * unavailable; only the cancelled case sets a status and broadcasts here.
     */
    private Playlist buildPlaylist(Playlist playlist, int audioFilesResId, int audioTitlesResId, 
        	int audioDescriptionsResId, int audioTrackTypesResId) {
    	Playlist expandedPlaylist = null;
    	if( cancelled == true ) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
    	} else if( playlist != null ) {
            final Resources res = getResources();
            if ( res != null ) {
				// The builder goes into the field before the build runs so onStartCommand or
				// onDestroy can cancel it part-way.
				builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if ( builder != null ) {
                	final String[] audioFiles = res.getStringArray(audioFilesResId);
                	final String[] audioTitles = res.getStringArray(audioTitlesResId);
                	final String[] audioDescriptions = res.getStringArray(audioDescriptionsResId);
                	final String[] audioTrackTypes = res.getStringArray(audioTrackTypesResId);
                	builder.author = playlist.author;
                	builder.link = playlist.link;
                	builder.description = playlist.description;
                	builder.imageUrl = playlist.imageUrl;
                    Playlist buildPlaylist = builder.addTracks(audioFiles, audioTitles, 
                    		audioDescriptions, audioTrackTypes).build();
                	expandedPlaylist = buildPlaylist;
                }
            }
    	}
    	return expandedPlaylist;
    }

	/**
	 * Fails with ERROR_SAVING and an error broadcast when there is no playlist or no filename;
	 * otherwise it ends with SAVED and a saved broadcast, or ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if( playlistToSave == null || filename == null || "".equals(filename) == true ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

        // Write playlist to file
        IOException ioEx = null;
        // The field is replaced so a cancel request can reach this save; onDestroy leaves it
        // running because the status is now SAVING.
        store = new Playlist.PlaylistLoader(playlistToSave);
        if( store == null )
        	return;
        try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
		    broadcastSaved(filename);
        	return;
		} catch (IOException ex) {
			ioEx = ex;
		}
        if( ioEx != null ) {
			ioEx.printStackTrace();
        	// saving failed
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        	return;
        }
	}
	
    /**
     * Kept in memory for broadcasts and in preferences for getStatus. commit is synchronous, so
     * the value is readable as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        writeStatus(STATUS, status);
    }
	
    private void writeStatus(String key, PlaylistStatus value) {
		// Same preferences file as getStatus, so the two literals must stay equal.
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev661033.app997082.Audio554056.PlaylistManager", 
				Context.MODE_PRIVATE);
		if( sp != null ) {
			SharedPreferences.Editor spe = sp.edit();
			if( spe != null ) {
				spe.putString(key, value.name());
				spe.commit();
			}
		}
    }

	private void broadcastSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * Sends whatever status was last set, so every error path calls setStatus first; filename and
	 * playlist id are added only when they are not null, so receivers must allow for either being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_BROADCAST_ERROR);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistSavedIntent.putExtra(EXTRA_STATUS, status.name());
	    if( filename != null )
	    	playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
	    if( playlistId != null )
	    	playlistSavedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(playlistSavedIntent);
	}

}
