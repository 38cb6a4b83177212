/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a playlist file and
 * checks its age, an expand intent builds a larger playlist from the current one plus string-array
 * resources and may then save it, and a save intent writes the current playlist to a file. Each
 * result goes into a static current playlist shared with other callers, and is announced through
 * local broadcasts. The status is mirrored as a name in shared preferences that static helpers
 * read back. A cancel intent is caught in onStartCommand, before queuing, so it can mark loader
 * and builder work cancelled while onHandleIntent is busy.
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

public class Audio554136_PlaylistManager extends IntentService {
	// Action code prefix indicating what class this is for.
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554136.PlaylistManager.";
    // Actions that this service can handle.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcast intents that we send out.
	private static final String BROADCAST_INTENT_PREFIX = "com.mivorio.dev661033.app997082.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_INTENT_PREFIX + "Audio554136.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_INTENT_PREFIX + "Audio554136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_INTENT_PREFIX + "Audio554136.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_INTENT_PREFIX + "Audio554136.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_INTENT_PREFIX + "Audio554136.PlaylistManager.broadcast.ERROR";
    // Extras passed in with the actions and sent out with the broadcasts.
    private static final String EXTRA_FILENAME = BROADCAST_INTENT_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = BROADCAST_INTENT_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = BROADCAST_INTENT_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = BROADCAST_INTENT_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = BROADCAST_INTENT_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = BROADCAST_INTENT_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = BROADCAST_INTENT_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = BROADCAST_INTENT_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = BROADCAST_INTENT_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 hours: 24 * 60 * 60000 = 86,400,000 ms, used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60000;
    
    // Name of the shared preference used to store status information.
    private static final String STATUS_PREF_NAME = "com.mivorio.dev661033.app997082.Audio554136.PlaylistManager";
    // The name used to identify status information in preferences.
    private static final String STATUS_PREF_STATUS = "STATUS";
	
	// Shared by all instances of the service, so that it can be used by others.
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read or replace these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only a cancel intent sets this, and nothing here clears it, so later load and expand intents
	 * handled by the same instance take their cancelled branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Starts as UNKNOWN. setStatus keeps it in step with the preference, and broadcastError sends
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
    // Constructor required for Android.
    public Audio554136_PlaylistManager() {
        super("Audio554136_PlaylistManager");
    }
    
    // Set/get the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
    	// Static so the playlist outlives service instances, which IntentService stops once its
    	// queue empties. Load and expand also replace it directly.
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Obtained here because the service's Context is attached only by onCreate. Every
    	// broadcast method depends on it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While saving, the loader is writing a file, so it is left to finish. Otherwise a pending
    	// or running load is marked CANCELLED directly through its state field.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	// An unfinished expansion is cancelled whatever the status.
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
        final String action = intent.getAction();
        // Handled here because onStartCommand runs on the main thread as soon as the intent
        // arrives, whereas onHandleIntent would only see it after the queued work ahead of it.
        if (ACTION_CANCEL.equals(action)) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
    			expander.cancel();
    		}
        	// The cancel intent is still passed to super below, which queues it for
        	// onHandleIntent, where it does nothing.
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
                // A missing extra means 24 hours. createLoadIntent passes 0, which loadFromFile
                // treats as no age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);                
                // A null or empty name skips loading and reports ERROR_LOADING, and the error
                // broadcast omits a null name.
                if (filename != null && !"".equals(filename)) {
                	final Playlist playlist = loadFromFile(filename, maxAgeMillis);
                	// Cancellation is checked before the result. If any cancel flag is set by now,
                	// a playlist that did load is dropped and currentPlaylist is left unchanged.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else if (playlist != null) {
                		if (playlist != null) {
                			final Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The loaded playlist becomes the shared current playlist before
                    		// listeners are notified, so a receiver can fetch it through
                    		// getCurrentPlaylist.
                    		currentPlaylist = playlist;
                    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    		// Send an intent to notify that the playlist has been loaded.
                    		broadcastManager.sendBroadcast(broadcastIntent);
                		}
                	}
                	else {  // No playlist, so send notice.
                		final Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// Holds whatever loadFromFile left: STALE, NOT_FOUND or ERROR_LOADING.
                		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(broadcastIntent);
                	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
            	// mid-expansion.
            	final Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
	            	final String playlistId = sourcePlaylist.id;
	            	// A missing resource id defaults to 0, which is not a valid resource id, so
	            	// getStringArray throws Resources.NotFoundException for it.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	Playlist expandedPlaylist = null;
	            	boolean save = false;
	            	// Saving is requested only for a non-empty name. A null name passes this check
	            	// and then ends in ERROR_SAVING inside savePlaylist.
	            	if (!"".equals(filename)) {
		            	final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            	if (saveAfterExpanding) {
		            		save = true;
		            	}
	            	}
		            // An earlier cancel intent stops expansion before any resources are read.
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, sourcePlaylist.id);
		            	return;
		            }
		            else if (sourcePlaylist != null) {
		            	final Resources resources = getResources();
		            	if (resources != null) {
		            		// Stored in the field so onStartCommand and onDestroy can cancel it
		            		// while addTracks runs.
		            		expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
			            	if (expander != null) {
				            	final String[] filenames = resources.getStringArray(filesResId);
				            	final String[] titles = resources.getStringArray(titlesResId);
				            	final String[] descriptions = resources.getStringArray(descriptionsResId);
				            	final String[] trackTypes = resources.getStringArray(trackTypesResId);
				            	// Copies the source playlist's metadata so the expanded playlist
				            	// keeps its description, author, image and link. The four arrays
				            	// then go together to addTracks.
				            	expander.description = sourcePlaylist.description;
				            	expander.author = sourcePlaylist.author;
				            	expander.imageUrl = sourcePlaylist.imageUrl;
				            	expander.link = sourcePlaylist.link;
				            	expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
			            	}
		            	}
		            }
		            // A builder cancelled during addTracks overrides any built result, and the
		            // current playlist stays the source.
		            if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
		            else if (expandedPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// AudioService is told about the source playlist, before currentPlaylist
		            	// is replaced by the expanded one.
		            	AudioService.onPlaylistExpanded(sourcePlaylist);
		            	if (expandedPlaylist != null) {
	            			final Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		currentPlaylist = expandedPlaylist;
	                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                		broadcastManager.sendBroadcast(broadcastIntent);
	            		}
		            	// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
		            	// first and then SAVED or an error from savePlaylist.
		            	if (save) {
		            		savePlaylist(expandedPlaylist, filename);
		            	}
		            }
		            else {
		            	// Reached when no playlist was built, for example when getResources
		            	// returned null.
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING. A null
            	// currentPlaylist or a null or empty name goes straight to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    // Load from the playlist file.
    private Playlist loadFromFile(String filename, long maxAgeMillis) {
    	// Replaces the shared loader field so a cancel intent or onDestroy can reach this load
    	// while it runs.
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
        if (loader != null) {
			try {
				// Make sure the file age is OK before using it.
				final long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long fileTimestamp = loader.timestamp;
					final long fileAge = currentMillis - fileTimestamp;
					// Example with the 24-hour default: a file stamped 25 hours ago gives fileAge
					// 90,000,000 > 86,400,000, so the status is STALE and null is returned. A
					// future timestamp gives a negative age and is also STALE. A maxAgeMillis of 0
					// or less skips the check.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						// File is too old.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// The file doesn't exist yet.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// The file couldn't be read.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        // Non-null only on the FRESH path.
        return (playlist);
    }
    
    // Saves the playlist to the given file and broadcasts the result.
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, a null or empty filename, or an IOException all fall through to
    	// ERROR_SAVING and an error broadcast carrying the filename.
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The status is already SAVING, which makes onDestroy leave this loader alone while it
			// writes.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returns so a successful save does not fall into the error lines below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Status is mirrored into preferences so getStatus can report it without a service instance.
     * commit() writes synchronously, so the value is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	writeStatus(STATUS_PREF_STATUS, newStatus);
    }
    
    /**
     * MODE_PRIVATE keeps the preference file private to this app.
     */
    private void writeStatus(String prefEntry, PlaylistStatus value) {
    	final SharedPreferences prefs = this.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
		    	editor.putString(prefEntry, value.name());
	    		editor.commit();
	    	}
    	}
    }
    
    /**
     * Reads the status from preferences, so it works from any context without a service instance.
     * An absent key gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	if (prefs.contains(STATUS_PREF_STATUS)) {
	    		value = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
    	}
    	return (value);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /* Intent Construction Methods */
    
    static Intent createLoadIntent(Context context, String filename) {
    	// Naming this class makes the intent explicit, so it is delivered to this service.
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio554136_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Load regardless of age.
		return (intent);
    }
    
    /* Broadcast Methods */
    
    // Send an intent to notify that the playlist has been saved.
    private void broadcastSaved(String filename) {
    	final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Send an intent to notify of an error.
    private void broadcastError(String filename, String playlistId) {
    	final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as ERROR_SAVING or
		// CANCELLED_EXPANDING, so receivers can tell which step failed. Filename and playlist id
		// are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    public static String getActionPrefix() {
    	return (Audio554136_PlaylistManager.ACTION_PREFIX);
    }
}
