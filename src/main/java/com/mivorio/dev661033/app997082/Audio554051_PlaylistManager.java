/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading and saving go through a Playlist.PlaylistLoader, and expansion goes through a
 * Playlist.PlaylistBuilder. Both are held in volatile fields so that onStartCommand and onDestroy,
 * which run on the main thread, can cancel them. The latest playlist lives in the static
 * currentPlaylist, which expansion and save read and which a successful load or expansion
 * replaces. Every status change passes through setStatus, which also persists the status so the
 * static getters can report progress to other components.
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

public class Audio554051_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554051.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554051.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE= ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String STATUS = "STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Set on the worker thread and read on the main thread by onStartCommand and onDestroy, hence
     * volatile; savePlaylist also replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by ACTION_CANCEL in onStartCommand, and checked after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus; broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared across instances: load and expand write it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio554051_PlaylistManager() {
    	super("Audio554051_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
	public void onDestroy() {    	
        // While saving, the loader field holds the saver, so it is not marked cancelled here.
        if (status != PlaylistStatus.SAVING) {        
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
    
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}	

		super.onDestroy();
	}   

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {       	
        	String action = intent.getAction();
        	// onStartCommand runs on the main thread before the intent is queued, so a cancel
        	// takes effect while onHandleIntent is still busy with an earlier request; the queued
        	// cancel intent itself does nothing later.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
        		if (playlistExpander != null) {
            		playlistExpander.cancel();
        		}
        		this.stopSelf();
        	}
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {       	
        	String action = intent.getAction();
        	
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 86,400,000 ms when absent; createLoadIntent passes 0 to force a load
            	// whatever the file's age.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L); // default max 1 day
            	// A null or empty filename fails at once with ERROR_LOADING; setStatus runs first
            	// because broadcastError reads the status field.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}

        	    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        		// A cancel from any of these three sources turns the result, even a loaded
        		// playlist, into CANCELLED_LOADING.
        		if (!cancelled
        				&& (playlistLoader == null || !playlistLoader.isCancelled())
        				&& (playlistExpander == null || !playlistExpander.isCancelled())) {
                	// A null result means stale, not found or failed; the broadcast carries
                	// whichever status loadPlaylist set.
                	if (playlist == null) {
			        	Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);			        	
						localBroadcastManager.sendBroadcast(broadcastIntent);
                	}
                	else {
    					if (playlist != null) {
    	        	    	Intent broadcastIntent = new Intent();
    	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	    				
    	    				// The loaded playlist replaces the shared one only when the load was
    	    				// not cancelled.
    	    				currentPlaylist = playlist;
    	    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
    	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    				localBroadcastManager.sendBroadcast(broadcastIntent);
    		        	}
                	}
    			}
    			else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
    			}
        	}
        	else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Expansion works on the playlist left by the last successful load or expansion.
        		Playlist playlist = currentPlaylist;
        		if (playlist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		String playlistId = playlist.id;
            	// The four resource ids default to 0, so callers must supply each of them for the
            	// string-array lookups below.
            	final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs a non-empty filename and the flag; a null filename passes this
            	// check and is then rejected in savePlaylist with ERROR_SAVING.
            	final boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		
        		Playlist expandedPlaylist = null;
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlist.id);
		        	return;
        		} else if (playlist != null) {
            		// get collection of expanded files and titles
                    final Resources res = getResources();            
        	       	if (res != null) {
                        // Assigned to the field before building, so a cancel that arrives during
                        // addTracks can reach it.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        	    	    if (playlistExpander != null) {
                            String[] files = res.getStringArray(fileResId);
                            String[] titles = res.getStringArray(titleResId);
                            String[] descriptions = res.getStringArray(descriptionResId);
                            String[] trackTypes = res.getStringArray(trackTypeResId);

                        	// Copies the source playlist's metadata so the expanded playlist keeps
                        	// its title, description, author and image.
                        	playlistExpander.title = playlist.title;
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;

            	    	    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
        	    	    }
        	       	}        			
        		} 

        		// A cancelled build ends here without saving, even when savePlaylistAfterExpanding
        		// was set.
        		if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		        broadcastError(null, playlistId);        			
        		}
        		else if (expandedPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        		return;
	        	}
	        	else {
	        		setStatus(PlaylistStatus.EXPANDED);        		
	        		// The listener receives the unexpanded playlist, before currentPlaylist is
	        		// swapped below.
	        		AudioService.onPlaylistExpanded(playlist);
	        		
	        		if (expandedPlaylist != null) {
                    	Intent broadcastIntent = new Intent();
    	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	    				
    	    			currentPlaylist = expandedPlaylist;
    	    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    	    			localBroadcastManager.sendBroadcast(broadcastIntent);
    	        	}

	        		// Saving runs on the same worker thread, so the EXPANDED broadcast goes out
	        		// before the save result.
	        		if (savePlaylistAfterExpanding) {
	        		    savePlaylist(expandedPlaylist, filename);	        		    
	        		} 	
	        	}	        	
        	}
        	else if (ACTION_SAVE.equals(action)) {
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
        		setStatus(PlaylistStatus.SAVING);
        		// Saves whatever currentPlaylist holds; a null there yields ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
        	}
        	else if (ACTION_CANCEL.equals(action)) {
        		// already being handled by onStartCommand
        	}
        }    
    }

    /**
     * Returns a playlist only when loading succeeded and its age is within maxAgeMillisecs;
     * otherwise it returns null and leaves the reason in the status. A cancelled load sets no
     * status, so the status stays LOADING until the caller sees the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader(); 
        
        Playlist playlist = null;

        if (playlistLoader != null) {        
        	try {
        		// The time is taken before loading, so the load's duration does not count toward
        		// the age.
        		long now = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
        			// Example: a maxAgeMillisecs of 86,400,000 and a timestamp two hours old give
        			// an age of 7,200,000, so the status is FRESH; a timestamp later than now
        			// gives a negative age and STALE.
        			long age = now - playlistLoader.timestamp;
        			if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
        				// if max age <= 0, the client is insisting on a load
        				playlist = playlistLoader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				AudioService.onPlaylistLoaded(playlist);        				
        			} else {
        		       	// return null i.e. leave the current playlist unchanged
        				setStatus(PlaylistStatus.STALE);
        			}
        		} else if (playlistLoader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException e) {        		
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        	
		}    	
        return playlist;
    }

    /**
     * Reports SAVED or ERROR_SAVING, each with a broadcast; on success it returns early, so the
     * error path below is reached only after an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	    if (playlist == null || filename == null || "".equals(filename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
   		    return;
        }    	        	

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, which is why onDestroy leaves it alone while the status is
        // SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}        	

        try {
			playlistLoader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		broadcastSaved(filename);
    		return;
        } catch (IOException e) {
   			e.printStackTrace();
        } 

        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
    }

    /**
     * Keep this before any broadcastError call, since that method reads the field set here.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatusPreference(STATUS, status);
    }

    /**
     * commit writes synchronously on the calling worker thread before returning.
     */
    private void putStatusPreference(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    	    SharedPreferences.Editor spe = prefs.edit();
    	    if (spe != null) {
         		spe.putString(key, value.name());
        		spe.commit();
    	    }
    	}
    }

    /**
     * Reads the persisted status, so it works without a service instance and returns UNKNOWN when
     * nothing has been stored yet. The stored name must match a PlaylistStatus constant, because
     * valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STATUS)) {
    		String result = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(result);        	    			
    	}
		return status;    
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
        		context, Audio554051_PlaylistManager.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                // A zero max age makes loadPlaylist accept the file at any age.
                loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastSaved(String filename) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must treat both
     * extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
