/*
 * Loads, expands and saves one shared playlist in the background in response to intents, and
 * reports each result through local broadcasts. LOAD, EXPAND and SAVE requests run one at a time
 * in onHandleIntent, while CANCEL is handled as soon as it arrives in onStartCommand, which sets a
 * flag and cancels the active loader or builder. The playlist that was last loaded or expanded is
 * kept in a static field that EXPAND and SAVE read, so one of those normally comes first.
 * setStatus writes each status change to private shared preferences, so other components can read
 * the state through the static getStatus helpers without binding to the service.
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

public class Audio554113_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string below starts with this prefix, so a receiver can match
     * them by prefix. The extra keys use a different namespace and do not match it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev661033." +
            "app997082.Audio554113.PlaylistManager.";
    /**
     * Name of the preferences file that holds the single "STATUS" key. saveStatusPref writes it
     * and getStatus reads it.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev661033.app997082.Audio554113.PlaylistManager";

    private static final String ACTION_LOAD =
            "com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev661033.app997082.Audio554113.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum age when a LOAD intent has no max-age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

    /**
     * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
     * sendErrorBroadcast also sends its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for a load and, later, the one savePlaylist creates for a save. onDestroy
     * checks status to tell these two uses apart.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Stored in a field so that CANCEL in onStartCommand and onDestroy can reach the builder while
     * the worker thread is using it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread between steps of
     * LOAD and EXPAND.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives each service instance and is shared with the callers of
     * getCurrentPlaylist. It is replaced after each successful LOAD or EXPAND.
     */
    private static Playlist lastPlaylist;
    
    static void setCurrentPlaylist(Playlist lastPlaylist) {
    	Audio554113_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    static Playlist getCurrentPlaylist() {
    	return lastPlaylist;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio554113_PlaylistManager() {
        super("Audio554113_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save that is underway also runs through playlistLoader, so the loader is left alone in
    	// the SAVING state and the write can finish. The expander is cancelled in either case.
    	if (status != PlaylistStatus.SAVING) {
    		// Cancel any playlist loading in progress
	        if (playlistLoader != null &&
	        		(playlistLoader.isPending() || playlistLoader.isRunning())) {
	        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
    	}
        
    	// Cancel any playlist expanding in progress
        if (playlistExpander != null &&
        		(playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for its single worker thread, so CANCEL is handled here on
        // the main thread. Otherwise it would wait behind the work it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio554113_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel playlist loading
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel(); // Cancel playlist expanding
            	}
            	// The intent is still passed to super below, so it is queued as well.
            	// onHandleIntent then does nothing for it.
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio554113_PlaylistManager.ACTION_LOAD.equals(action)) {
            	// Try to load the last saved playlist
            	setStatus(PlaylistStatus.LOADING);
            	
            	// The filename of the saved playlist, which is also echoed in every broadcast
            	// about this load.
            	final String id = intent.getStringExtra(
            			Audio554113_PlaylistManager.EXTRA_FILENAME);
            	final long maxAge = intent.getLongExtra(
            			Audio554113_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            			ONE_DAY_IN_MILLISECONDS);
            	
            	// A missing or empty filename stops the load before the loader is created. A null
            	// id means the error broadcast has no filename extra.
            	if (id == null || "".equals(id)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	sendErrorBroadcast(id, null);
            		return;
            	}
            	
            	// loadPlaylist sets the status itself, so the not-loaded broadcast further down
            	// reports why nothing was returned.
            	final Playlist playlist = loadPlaylist(id, maxAge);
            	
            	// Check for a cancel
            	if (cancelled || (playlistLoader != null &&
            			playlistLoader.isCancelled()) ||
            		(playlistExpander != null &&
            			playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	sendErrorBroadcast(id, null);
            		return;
            	}
        		
            	if (playlist != null) {
            		if (playlist != null) {
            			Intent broadcast = new Intent();
                		broadcast.setAction(
                				Audio554113_PlaylistManager.
                					BROADCAST_PLAYLIST_LOADED);
                		broadcast.addCategory(
                				Intent.CATEGORY_DEFAULT);
                		
                		// Stored before the broadcast is sent, so receivers that call
                		// getCurrentPlaylist get this playlist.
                		Audio554113_PlaylistManager.setCurrentPlaylist(playlist);
                		
                		broadcast.putExtra(
                				Audio554113_PlaylistManager.
                					EXTRA_FILENAME,
                				id);
                		broadcast.putExtra(
                			Audio554113_PlaylistManager.
                				EXTRA_PLAYLIST_ID,
                			playlist.id);
                		broadcastManager.sendBroadcast(broadcast);
                	}
                } else {
                	// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                	// apart. It stays LOADING if the loader itself reported a cancel.
                	Intent broadcast = new Intent();
            		broadcast.setAction(
            				Audio554113_PlaylistManager.
            					BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcast.addCategory(
            				Intent.CATEGORY_DEFAULT);
            		
            		broadcast.putExtra(
            				Audio554113_PlaylistManager.
            					EXTRA_STATUS,
            				status.name());
            		broadcast.putExtra(
            				Audio554113_PlaylistManager.
            					EXTRA_FILENAME,
            				id);
            		broadcastManager.sendBroadcast(broadcast);
                }
            } else if (Audio554113_PlaylistManager.ACTION_EXPAND
            		.equals(action)) {
            	// Expand the last playlist with the tracks from resources
            	setStatus(PlaylistStatus.EXPANDING);
            	
				// A local copy of the static field, so that a concurrent setCurrentPlaylist cannot
				// change the source partway through the expand.
				final Playlist sourcePlaylist = lastPlaylist;
				String lastPlaylistID = null;
				Playlist playlist = null;
				String filename = null;
				boolean saveAfterExpanding = false;
            	if (sourcePlaylist != null) {
            		lastPlaylistID = sourcePlaylist.id;
            		// A missing extra defaults to 0, which is never a valid resource id. All four
            		// arrays must therefore be supplied for getStringArray to succeed.
            		final int filesResId = intent.getIntExtra(
                			Audio554113_PlaylistManager.
                				EXTRA_FILES_RES_ID,
                			0);
            		final int titlesResId = intent.getIntExtra(
                			Audio554113_PlaylistManager.
                				EXTRA_TITLES_RES_ID,
                			0);
            		final int descriptionsResId = intent.getIntExtra(
                			Audio554113_PlaylistManager.
                				EXTRA_DESCRIPTIONS_RES_ID,
                			0);
            		final int trackTypesResId = intent.getIntExtra(
                			Audio554113_PlaylistManager.
                				EXTRA_TRACK_TYPES_RES_ID,
                			0);
            		filename = intent.getStringExtra(
                			Audio554113_PlaylistManager.
                				EXTRA_FILENAME);
                	// Saving requires the boolean extra to be true and the filename to be
                	// non-empty. A null filename passes this test, and savePlaylist then rejects
                	// it with ERROR_SAVING.
                	saveAfterExpanding = !"".equals(filename)
                				&&
                				intent.getBooleanExtra(
                		                Audio554113_PlaylistManager.
                		                    EXTRA_SAVE_AFTER_EXPANDING,
                		                false);
                	
                	// A cancel that arrived before the build starts skips the resource reads
                	// entirely.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	sendErrorBroadcast(null, sourcePlaylist.id);
                    	return;
                	} else {
                    	final Resources res = this.getResources();
                    	if (res != null) {
                    		// The new builder keeps the source's id and title, so the expanded
                    		// playlist replaces the source under the same id.
                    		playlistExpander =
                        			new Playlist.PlaylistBuilder(
                        					sourcePlaylist.id,
                        					sourcePlaylist.title);
                    		if (playlistExpander != null) {
                    			final String[] fileUrls =
                    					res.getStringArray(filesResId);
                    			final String[] titles =
                    					res.getStringArray(titlesResId);
                    			final String[] descriptions =
                    					res.getStringArray(descriptionsResId);
                    			final String[] trackTypes =
                    					res.getStringArray(trackTypesResId);
                    			
                    			// Author, description, shuffle and repeat are copied over so the
                    			// expanded playlist keeps them.
                    			playlistExpander.author =
                    					sourcePlaylist.author;
                    			playlistExpander.description =
                    					sourcePlaylist.description;
                    			playlistExpander.shuffleMode =
                    					sourcePlaylist.shuffleMode;
                    			playlistExpander.repeatMode =
                    					sourcePlaylist.repeatMode;
                    			
                    			// The tracks from the four arrays go into the builder that already
                    			// holds the copied source fields. The result is built once.
                    			final Playlist.PlaylistBuilder expandedBuilder =
                    					playlistExpander.addTracks(fileUrls, titles,
                    							descriptions, trackTypes);
                    			playlist = expandedBuilder.build();
                    		}
                    	}
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, lastPlaylistID);
                	return;
                }
				
    			// A cancel during addTracks or build stops the expand here, after the playlist was
    			// built but before it becomes current or is broadcast.
    			if (playlistExpander != null &&
    					playlistExpander.isCancelled()) {
    				// Expanding was cancelled
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null, lastPlaylistID);
    				return;
    			}
    			
            	if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		
					// AudioService receives the source playlist here, not the expanded one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
			        
					// Broadcast expanded playlist
            		if (playlist != null) {
            			Intent broadcast = new Intent();
                		broadcast.setAction(
                				Audio554113_PlaylistManager.
                					BROADCAST_PLAYLIST_EXPANDED);
                		broadcast.addCategory(
                				Intent.CATEGORY_DEFAULT);
                		
                		// The expanded playlist replaces the source as current. The broadcast
                		// carries only its id, so receivers get the playlist itself through
                		// getCurrentPlaylist.
                		Audio554113_PlaylistManager.setCurrentPlaylist(playlist);
                		
                		broadcast.putExtra(
                			Audio554113_PlaylistManager.
                				EXTRA_PLAYLIST_ID,
                			playlist.id);
                		broadcastManager.sendBroadcast(broadcast);
                	}

					// The save runs after the expanded broadcast, so the status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
	            		savePlaylist(playlist, filename);
					}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, lastPlaylistID);
                }
            } else if (Audio554113_PlaylistManager.ACTION_SAVE
            		.equals(action)) {
            	// Save the last playlist
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever is current at this point. If nothing has been loaded or expanded
            	// yet, the playlist is null and the result is ERROR_SAVING.
            	savePlaylist(lastPlaylist,
            			intent.getStringExtra(
            				Audio554113_PlaylistManager.
            					EXTRA_FILENAME));
            } else if (Audio554113_PlaylistManager.ACTION_CANCEL
            		.equals(action)) {
            	// Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null whenever no usable playlist results. The status becomes STALE, NOT_FOUND or
     * ERROR_LOADING on those paths, but stays LOADING when the loader reports cancellation.
     */
    private Playlist loadPlaylist(final String id,
    		final long maxAgeMilliseconds) {
        // Get playlist loader
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader == null) {
    		return null;
    	}
        
        final Playlist playlist;
        try {
            // Try to load last saved playlist
        	final long now = System.currentTimeMillis();
            // now is taken before the read, so the age is measured from when the request started
            // rather than when the read finished.
            playlistLoader.load(this, id);

            // hasFailed takes precedence. A loader that was only cancelled returns null and leaves
            // the status unchanged.
            if (playlistLoader.isCancelled() ||
            		playlistLoader.hasFailed()) {
            	if (playlistLoader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	return null;
            }
            
            // Example: with maxAge 86,400,000 and a file saved 90,000,000 ms earlier, the age is
            // larger than the limit, so the result is STALE. A timestamp in the future gives a
            // negative age and is also STALE. createLoadIntent passes 0 to skip this check.
            final long playlistAge = now - playlistLoader.timestamp;
            // A max age of zero or less means no limit
            if (maxAgeMilliseconds  > 0 && (playlistAge < 0 ||
            		playlistAge >
                		maxAgeMilliseconds)) {
            	setStatus(PlaylistStatus.STALE);
            	return null;
            }

            // Extract playlist from loader
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService is told about the playlist before onHandleIntent checks for a cancel,
            // so it hears of it even if the load is then reported as cancelled.
            AudioService.onPlaylistLoaded(playlist);
        } catch (final FileNotFoundException e) {
            // File not found, don't report error
        	setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            // Any other I/O failure is logged and reported as ERROR_LOADING. The caller then sends
            // the not-loaded broadcast.
            e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        // Return playlist
        if (playlist != null) {
        	return playlist;
        }

        return null;
    }
    
    /**
     * Shared by SAVE and by EXPAND with saving turned on. A null or empty filename, or a null
     * playlist, sends an error broadcast instead of writing.
     */
    private void savePlaylist(final Playlist playlist,
    	final String filename) {
		// Save playlist if requested
		if (playlist == null || filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	sendErrorBroadcast(filename, null);
			return;
		}
		
		// Set again here because the EXPAND path arrives with EXPANDED. While the status is
		// SAVING, onDestroy leaves the new loader alone.
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a fresh loader that replaces the field, so the loader from an
		// earlier load is no longer referenced.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
        	return;
        }

        try {
        	playlistLoader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
        	sendSavedBroadcast(filename);
        } catch (final IOException e) {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The in-memory field serves this instance, and the preference serves other components through
     * getStatus.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	
    	// Also store the status in the shared preferences
    	saveStatusPref("STATUS", status);
    }
    
    private void saveStatusPref(final String key, final PlaylistStatus status) {
    	final SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE);
	    
	    if (prefs == null) {
	    	return;
	    }
	    
	    final SharedPreferences.Editor editor = prefs.edit();
	    if (editor == null) {
	    	return;
	    }
	    
	    editor.putString(key, status.name());
	    // commit writes synchronously on the worker thread, so a getStatus call made after
	    // setStatus returns sees the new value.
	    editor.commit();
    }
    
    /**
     * Returns UNKNOWN when the preferences are unavailable or no status has been stored yet. Only
     * saveStatusPref writes the key, and it stores enum names, so valueOf can parse them.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = contextWrapper.
    		getSharedPreferences(
		        PREFS_NAME,
		        Context.MODE_PRIVATE);
	    
	    if (prefs == null) {
	    	return status;
	    }
        
	    if (prefs.contains("STATUS")) {
		    final String statusString = prefs.getString("STATUS",
		    		status.name());
		    status = PlaylistStatus.valueOf(statusString);
	    }
	    
	    return status;
    }
    
    /**
     * Reads the status from preferences, not the field, so it works from any component without an
     * instance of this service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) ==
    			PlaylistStatus.EXPANDING;
    }
    
    /**
     * True while a LOAD or EXPAND is running, judged by the last status stored.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True while a SAVE or EXPAND is running, which includes the save step that follows an expand.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds an explicit LOAD intent for this service. Passing 0 as the max age turns off the
     * staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(final Context context,
    	final String filename) {
        // Load playlist from file if exists
        final Intent intent = new Intent(
        		Audio554113_PlaylistManager.ACTION_LOAD, null,
            	context, Audio554113_PlaylistManager.class);
        intent.putExtra(Audio554113_PlaylistManager.EXTRA_FILENAME,
        	filename);
        
        // No max age
        intent.putExtra(Audio554113_PlaylistManager.
            EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
    /**
     * The saved broadcast carries only the filename. The playlist stays available through
     * getCurrentPlaylist.
     */
    private void sendSavedBroadcast(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(
			BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(
			Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
    
    /**
     * Reads the status at send time, so it reflects the setStatus call made just before. The
     * filename and id extras are added only when non-null, so receivers must handle either one
     * being absent.
     */
    private void sendErrorBroadcast(final String filename,
    	final String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(
			BROADCAST_ERROR);
		broadcast.addCategory(
			Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
