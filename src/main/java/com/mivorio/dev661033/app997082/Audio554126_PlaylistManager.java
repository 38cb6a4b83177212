/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file with an age
 * check, expanding the loaded playlist from string-array resources, and saving a playlist to a
 * file. Each step records a PlaylistStatus in a volatile field and in shared preferences, so other
 * components can poll it through getStatus, and reports the outcome with local broadcasts. A
 * static field holds the playlist most recently loaded or expanded, and the expand and save
 * actions take it as their input, so a successful load must come first. A cancel intent is handled
 * on the main thread in onStartCommand, which sets a flag and cancels the loader or expander the
 * worker thread is using.
 */
package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554126_PlaylistManager extends IntentService {
	/**
	 * Playlist most recently loaded or expanded by the PlaylistManager
	 */
	private static Playlist loadedPlaylist;
	static void setCurrentPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread. The loader field is reused: savePlaylist replaces it
	 * with a loader that holds the playlist being written.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Last status set; broadcastNotLoaded and broadcastError copy its name into EXTRA_STATUS, and
	 * onDestroy checks it to avoid cancelling a save.
	 */
	private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; checked after a load returns and once at the start of an expand.
	 */
	private volatile boolean cancelled;
	
	@Override
    public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside the app process; the manager must exist before onHandleIntent
		// sends anything.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancels a load by writing the loader state directly; when status is SAVING the loader
		// holds a save and is left alone.
		if (status != PlaylistStatus.SAVING  &&  loader != null && (loader.isPending() || loader.isRunning())) {
    		// Stop a load still in progress; a save is left to finish.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null  &&  (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
	}	
		
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    final String action = intent.getAction();
		    // Cancel is handled here, on the main thread, because onHandleIntent runs queued
		    // intents one at a time, so a cancel queued behind a running load would only be seen
		    // after that load finished.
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
		// The cancel intent is still passed on and queued; onHandleIntent ignores it when its turn
		// comes.
		return super.onStartCommand(intent, flags, startId);
	}
	
	public Audio554126_PlaylistManager() {
		super("Audio554126_PlaylistManager");
	} 
	
	/**
	 * The prefix ends with a dot; storeStatus and getStatus drop that last character to name the
	 * preferences file.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app997082.Audio554126.PlaylistManager.";
	}
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD"; 
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  	
	public static final String BR_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BR_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BR_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BR_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BR_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist pl = null;
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default applies only when the extra is absent; createLoadIntent always
            	// writes 0, which turns the age check off.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
                // A null or empty filename is reported as ERROR_LOADING without touching the file
                // system.
                if (filename == null  ||  "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // is reported as CANCELLED_LOADING even if the loader produced a playlist.
                    if (cancelled  ||  (loader != null && loader.isCancelled())  ||  (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else {
                    	// A null result covers stale, missing and failed loads; broadcastNotLoaded
                    	// carries the status name so receivers can tell these apart.
                    	if (pl != null) {
                    		broadcastLoaded(pl, filename);
                    	} else {
                        	broadcastNotLoaded(filename);
                    	}
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Read once so the same playlist is used for the id, the metadata copy and the
                // AudioService call below.
                final Playlist unexpandedPlaylist = loadedPlaylist;
            	String expandingPlaylistId = null;
            	if (unexpandedPlaylist != null) {
            		expandingPlaylistId = unexpandedPlaylist.id;
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving is requested only when the extra is true and the filename is not
                	// empty; a null filename still passes here, and savePlaylist then reports
                	// ERROR_SAVING.
                	final boolean doSave = !"".equals(filename)  &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	// Captured once so the cancelled branch above and the reporting branch below
                	// agree even if a cancel arrives in between.
                	final boolean cancelledAtStart = cancelled;
                    if (cancelledAtStart) {
                    	// Expand cancelled
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, unexpandedPlaylist.id);
                    	pl = null;
                    } else {
            	        final Resources r = this.getResources();
            	        if (r != null) {
                   			// Stored in the field before tracks are added so that a cancel on the
                   			// main thread can reach this builder.
                   			expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
    	                	if (expander != null) {
    	                		String[] files = r.getStringArray(filesResId);
    	                		String[] titles = r.getStringArray(titlesResId);
    	                		String[] descriptions = r.getStringArray(descsResId);
    	                		String[] types = r.getStringArray(typesResId);
           						// Carries the loaded playlist's author, image, description and
           						// link onto the expanded one.
           						expander.author = unexpandedPlaylist.author;
           						expander.imageUrl = unexpandedPlaylist.imageUrl;
           						expander.description = unexpandedPlaylist.description;
           						expander.link = unexpandedPlaylist.link;
                		        // The four resource arrays are passed together to addTracks; build
                		        // then produces the expanded playlist.
                		        pl = expander.addTracks(files, titles, descriptions, types).build();
    	                	} else {
   	                    		pl = null;
    	                	}
    	                } else {
	                    	pl = null;
    	                }
                    }

                    // Success requires that the expander was not cancelled while building and that
                    // a playlist came out of it.
                    if (cancelledAtStart) {
                    	// Already reported as cancelled above.
                    } else if (expander == null  ||  !expander.isCancelled()) {
                    	if (pl != null) {
                    		setStatus(PlaylistStatus.EXPANDED);
                    		// AudioService is told about the unexpanded playlist, and then
                    		// broadcastExpanded replaces loadedPlaylist with the expanded one.
                    		AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    		broadcastExpanded(pl);
                    		// The save runs after the expanded broadcast, so receivers see
                    		// EXPANDED before the status changes to SAVING and then SAVED or
                    		// ERROR_SAVING.
                    		if (doSave) {
                    			savePlaylist(pl, filename);
                    		}
                    	} else {
                        	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        	broadcastError(null, expandingPlaylistId);
                    	}
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, expandingPlaylistId);
                    }
                } else {
                	// No playlist has been loaded, so the error carries no playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, expandingPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// After an expand this is the expanded playlist, because broadcastExpanded stored
            	// it in loadedPlaylist.
            	final Playlist unexpandedPlaylist = loadedPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(unexpandedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            } 
    	}
    }
    
    /**
     * Returns a playlist only when it loaded and is fresh; otherwise returns null with the status
     * set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load leaves the status at LOADING for
     * the caller to change.
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMillis) {
    	Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	    	try {
	    		long loadStart = System.currentTimeMillis();
	    		loader.load(this, fileName);
	    	
	    		if (loader.isCancelled()  ||  loader.hasFailed()) {
	    			// Load cancelled or failed; nothing further.
	    			if (loader.hasFailed()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
	    		} else {
	    			// Playlist loaded into memory.  See if it's too old
	    			long loadAge = loadStart - loader.timestamp;
	    			// The age check is skipped when the limit is 0 or less. Example: loadStart
	    			// 1,000,000,000 and timestamp 999,000,000 give an age of 1,000,000 ms, under
	    			// the one-day default, so FRESH; a timestamp later than loadStart gives a
	    			// negative age and counts as STALE.
	    			if (maxPlaylistAgeMillis > 0L  &&  (loadAge < 0L  ||  loadAge > maxPlaylistAgeMillis)) {
	    				setStatus(PlaylistStatus.STALE);					
	    			} else {
	    				pl = loader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(pl);
	    			}
	    		}
	   		} catch (FileNotFoundException e) {
	   			// Caught before IOException because FileNotFoundException is its subclass; a
	   			// missing file is NOT_FOUND, not a load error.
	   			setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
    	return pl;
    }
    
    private void savePlaylist(Playlist pl, String filename) {
    	// Invalid input is reported as ERROR_SAVING with whatever filename was given.
    	if (pl == null  ||  filename == null  ||  "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader while status is SAVING is what makes onDestroy leave this save
        	// running.
        	loader = new Playlist.PlaylistLoader(pl);  // Prepare to save by putting the playlist in the loader
        	if (loader != null) {
        		try {
        			loader.save(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
	            	broadcastSaved(filename);
        		} catch (IOException e) {
        			e.printStackTrace();
	            	setStatus(PlaylistStatus.ERROR_SAVING);
	            	broadcastError(filename, null);
        		}
        	}
    	}
    }
    
    /**
     * Kept in memory for broadcasts and in preferences for getStatus.
     */
    private void setStatus(PlaylistStatus status) {
    	// The field is set first so broadcasts sent right after read the new status.
    	this.status = status;
    	storeStatus("STATUS", status);
    }
    
    private void storeStatus(String key, PlaylistStatus status) {
    	// Same file name as getStatus: the action prefix without its final dot.
    	SharedPreferences sp = getSharedPreferences(getActionPrefix().subSequence(0, getActionPrefix().length() - 1).toString(), MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
	    		editor.putString(key, status.name());
	    		// commit writes synchronously, so a getStatus right after sees the new value.
	    		editor.commit();
    		}
    	}
    }
    
    /**
     * DO NOT CALL on the UI thread.  This loads the status from persistent storage.
     * @return The current PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = ctx.getSharedPreferences(getActionPrefix().subSequence(0, getActionPrefix().length() - 1).toString(), MODE_PRIVATE);
    	if (sp != null  &&  sp.contains("STATUS")) {
    		// Stored values come only from status.name() in storeStatus, so valueOf maps them back
    		// to constants; without a stored value the result is UNKNOWN.
    		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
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
      
    /**
     * The intent names this service class explicitly, so it is delivered to this service.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio554126_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Maximum age overriden to 0 will prevent checks for age of previous version of playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }
    
    private void broadcastLoaded(Playlist pl, String filename) {
        Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Published before sending, so receivers that call getCurrentPlaylist get this playlist.
        loadedPlaylist = pl;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastExpanded(Playlist pl) {
        Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the unexpanded playlist, so later SAVE intents and getCurrentPlaylist see the
        // expanded one.
        loadedPlaylist = pl;
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Always includes the current status name; load and save errors pass a filename, and expand
     * errors pass a playlist id, which is null when no playlist was loaded.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BR_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	// Expand error only
        }
        broadcastManager.sendBroadcast(intent);
    }
}
