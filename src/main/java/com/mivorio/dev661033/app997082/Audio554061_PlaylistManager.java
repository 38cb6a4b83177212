/*
 * Loads, expands and saves playlists as an IntentService, reporting each outcome through local
 * broadcasts and writing a status to shared preferences. Intents first pass through onStartCommand
 * on the main thread, where a cancel request takes effect at once: it sets a flag and cancels the
 * current loader and builder. Load, expand and save then run one at a time in onHandleIntent on
 * the worker thread. Loading goes through a PlaylistLoader held in store and checks its timestamp
 * against a maximum age. Expanding builds a full playlist from the static current playlist plus
 * four string-array resources and can save it afterwards.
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

public class Audio554061_PlaylistManager extends IntentService {	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * stays UNKNOWN until the first setStatus call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read by the worker thread; nothing here clears
	 * it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static so it outlives the service instance: load and expand replace it, expand reads it as
	 * the collapsed input, and save writes it out.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Holds whichever loader was created last, for a load or for a save, so that cancel and
	 * onDestroy can reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Replaced on each expansion so that a cancel or onDestroy can stop the build in progress.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public Audio554061_PlaylistManager() {
		super("Audio554061_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	     
	@Override
	public void onDestroy() {
	    // A loader is left alone while the status is SAVING, so a save in progress finishes even
	    // as the service is destroyed; pending or running loads are marked cancelled by setting
	    // their state directly.
	    if(status != PlaylistStatus.SAVING && store != null &&(store.isPending() || store.isRunning())) {
	        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if(expander != null && (expander.isPending() || expander.isRunning())) {
	        expander.cancel();
	    }
	    super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        // Cancel is handled here because onHandleIntent would only reach it after the queued
	        // work ahead of it has finished.
	        if (ACTION_CANCEL.equals(action)){
	            cancelled = true;
	            if(store != null) {
	                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if(expander != null) {
	                expander.cancel();
	            }
	            stopSelf();
	        }
	    }
        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra the limit is one day; createLoadIntent passes 0, which turns
                // the age check off in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DAILY_MILLISECS);

				// Neither a missing name nor an empty one is loaded; for a null name,
				// broadcastError omits the filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
				    Playlist list = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked only after loading returns, so a cancel during the
					// load reports CANCELLED_LOADING even if a list was read, and the current
					// playlist keeps its old value.
					if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(list != null){
						if (list != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so receivers
							// that call getCurrentPlaylist see the new one.
							setCurrentPlaylist(list);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
                        // The status sent here is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
					Playlist list = null;
					// Expansion works only from a playlist already set by an earlier load or
					// expansion.
					final Playlist collapsed = getCurrentPlaylist();
					if (collapsed != null) {
                        final String playlistId = collapsed.id;
                        // Each of these IDs is passed to getStringArray below, and each extra
                        // defaults to 0 when it is absent.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving needs the extra set to true and a filename other than the empty
						// string; a null filename passes this test, and savePlaylist then reports
						// ERROR_SAVING.
						final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						} else {
		                    if (collapsed != null) {
	                            Resources r = getResources();
						    	if (r != null) {
	                            	expander = new Playlist.PlaylistBuilder(collapsed.id, collapsed.title);
	                            	if (expander != null) {
		                                final String[] files = r.getStringArray(filesResId);
		                                final String[] titles = r.getStringArray(titlesResId);
		                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                        final String[] types = r.getStringArray(typesResId);

                                        // The expander takes the collapsed playlist's metadata
                                        // before the resource arrays are added.
                                        expander.author = collapsed.author;
                                        expander.description = collapsed.description;
                                        expander.imageUrl = collapsed.imageUrl;
                                        expander.link = collapsed.link;
                                        // The four arrays are handed over together along with the
                                        // copied metadata, and build returns the expanded
                                        // playlist.
                                        list = expander.addTracks(files, titles, descriptions, types)
	                            		.build();
	                            	}
		                    	}
		                    }
						}

						// Like loading, cancellation is checked after the build, so a cancelled
						// build is reported even though list may be non-null.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                    broadcastError(null, playlistId);
						} else {
		                    if (list != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService receives the collapsed playlist, before the current
								// playlist is replaced with the expanded one.
								AudioService.onPlaylistExpanded(collapsed);
								
								if (list != null) {
									Intent broadcast = new Intent();
									broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									setCurrentPlaylist(list);
									broadcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
	                                broadcastManager.sendBroadcast(broadcast);
								}

		                        // Saving happens after the EXPANDED broadcast, so the status then
		                        // moves on to SAVING and then SAVED or ERROR_SAVING.
		                        if (save) {
		                    		savePlaylist(list, filename);
		                        }
		                    } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
		                }
					} else {
						// With no current playlist, the error broadcast carries neither a filename
						// nor a playlist ID.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
            	// A null current playlist or filename ends in ERROR_SAVING plus an error
            	// broadcast.
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
        }
	}

    /**
     * Returns the playlist only when the loader finished without cancelling or failing and its
     * timestamp is within maxAgeMillis; otherwise it returns null and leaves the reason in status.
     * Example: with a limit of 86,400,000 and a timestamp two days old, age is 172,800,000, which
     * is over the limit, so the result is STALE and null. A timestamp in the future gives a
     * negative age and is also stale. A limit of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist list = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The clock is read before loading, so the time spent loading doesn't count toward
                // the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if(!(store.isCancelled() || store.hasFailed())){
                    long age = now - store.timestamp;

                    if(maxAgeMillis > 0
                    && (age < 0 || age > maxAgeMillis)){
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        list = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(list);
                    }
                } else if (!store.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it has to be caught first to get its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return list;
	}

    private void savePlaylist(final Playlist list, final String filename) {
        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing store means a cancel intent now targets this saving loader, while
            // onDestroy skips it because the status is SAVING.
            store = new Playlist.PlaylistLoader(list);
            if(store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here keeps a successful save out of the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}

        // Reached when the list or filename is invalid, or when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * Every status change is written to shared preferences so other components can read it through
	 * getStatus.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		storeStatus(SHARED_PREFS_KEY_STATUS, status);
	}
	
	private void storeStatus(String key, PlaylistStatus status){
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}
		
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws if the stored text is not
	 * the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}    	
		return status;
	}

    /**
     * Reads the stored status, so it reflects the last setStatus from any instance, not just the
     * one running now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
    
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
    /**
     * A max age of 0 makes a load started by this intent accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio554061_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                			
		return loadIntent;
    }
    
    private void broadcastSaved(final String filename){
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
    	
    }

    /**
     * The current status goes into EXTRA_STATUS so that receivers can tell which operation failed
     * and how.
     */
    private void broadcastError(final String filename, final String playlistId){
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcast);
    	
    }

    /**
     * Exposes the prefix that every action and broadcast name below is built from.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
	final static private String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554061.PlaylistManager.";
	/**
	 * The extras prefix lacks the Audio554061 segment that the action prefix has, so extra keys
	 * and action names are kept apart.
	 */
	final static private String KEY_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.extra.";

	final static private String SHARED_PREFS = "com.mivorio.dev661033.app997082.Audio554061.PlaylistManager";
	final static private String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	final static private String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static private String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static private String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static private String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public final static String
			BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
        
			EXTRA_FILENAME = KEY_PREFIX + "FILENAME",
            EXTRA_FILES_RES_ID = KEY_PREFIX + "FILES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TITLES_RES_ID = KEY_PREFIX + "TITLES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + "TRACK_TYPES_RES_ID",
			EXTRA_STATUS = KEY_PREFIX + "STATUS",
			EXTRA_PLAYLIST_ID = KEY_PREFIX + "PLAYLIST_ID",
			EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, small enough to compute in int arithmetic
     * without overflow.
     */
    final public static long DAILY_MILLISECS = 24 * 60 * 60 * 1000;
}
