/*
 * Runs playlist load, expand and save requests in turn on the IntentService worker thread and
 * reports results as local broadcasts. A load reads a file through a PlaylistLoader and, if fresh
 * enough, stores it in the static currentPlaylist. An expand rebuilds currentPlaylist with tracks
 * from four string-array resources and may save it, and a save writes currentPlaylist to a file.
 * Each step records a PlaylistStatus in a field and in SharedPreferences for the static helpers.
 * Cancel is acted on at once in onStartCommand on the main thread, which flags the instance and
 * cancels the live loader or expander that the worker checks afterwards.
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

public class Audio554065_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by callers through the static accessors; a
	 * successful load or expand replaces it, and a save request writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Action and broadcast names are built from this prefix, while the extra keys are separate
	 * literals; the SharedPreferences file name is also derived from it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554065.PlaylistManager.";
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXTRA = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String FILENAME_EXTRA = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
	private static final String STATUS_EXTRA = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
	private static final String FILES_RESID_EXTRA = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RESID_EXTRA = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RESID_EXTRA = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RESID_EXTRA = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_EXTRA = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request and never cleared by this class, so later load or expand
	 * intents handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio554065_PlaylistManager() {
		super("Audio554065_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // While a save is in progress the loader is the one savePlaylist created, so it is left
        // running; a pending or running expander is still cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null)
                if (this.loader.isPending() || this.loader.isRunning())
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (this.expander != null)
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent takes intents one after another, so a queued
			// cancel would wait for the running load or expand; this runs at once and marks the
			// live loader and expander cancelled.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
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
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// When the extra is absent the limit is 24*60*60*1000 = 86,400,000 ms, one day; a
				// value of 0 or less turns the age check off in loadPlaylist.
				final long ageLimit = intent.getLongExtra(MAX_AGE_EXTRA, 24 * 60 * 60 * 1000L);
				
				Playlist playlist;
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				playlist = this.loadPlaylist(filename, ageLimit);
				// Checked after loading, so a cancel that arrives mid-load discards even a
				// successful result and leaves currentPlaylist unchanged.
				if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
	                    broadcast.setAction(PLAYLIST_LOADED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Stored before sending because the broadcast carries only the id, so the
	                    // object itself is reached through getCurrentPlaylist.
	                    Audio554065_PlaylistManager.setCurrentPlaylist(playlist);
	                    broadcast.putExtra(FILENAME_EXTRA, filename);
	                    broadcast.putExtra(PLAYLIST_EXTRA, playlist.id);
	                    this.broadcastManager.sendBroadcast(broadcast);
					}
    			} else {
    				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
    				// ERROR_LOADING.
    				final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(STATUS_EXTRA, this.status.name());
                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
    			}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null, newPlaylist = null;
				// Expansion starts from the current playlist; without one it ends as
				// ERROR_EXPANDING with neither file name nor id in the error broadcast.
				playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, which
					// onHandleIntent does not catch.
					final int filesResId = intent.getIntExtra(FILES_RESID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RESID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null file name passes this test, so with the flag set savePlaylist is
					// still called and reports ERROR_SAVING; an empty name skips saving entirely.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder gets the original id and title and copies author, link,
							// image URL and description, so the expanded playlist keeps that
							// metadata while its tracks are added from the four arrays.
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								this.expander.author = playlist.author;
								this.expander.link = playlist.link;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.description = playlist.description;
								
								newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that lands while the tracks were being built discards the result,
					// even if build returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					
					if (newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist as it was before expansion;
						// currentPlaylist is replaced just after.
						AudioService.onPlaylistExpanded(playlist);
						
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio554065_PlaylistManager.setCurrentPlaylist(newPlaylist);
	                        broadcast.putExtra(PLAYLIST_EXTRA, newPlaylist.id);
	                        this.broadcastManager.sendBroadcast(broadcast);
	                    }
						
						// Saving runs after the EXPANDED broadcast, so the stored status moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							this.savePlaylist(newPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in 'onStartCommand'
			}
		}
	}
	
	/**
	 * Returns a playlist only when loading succeeds and it is fresh; otherwise null, with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel without failure, which
	 * onHandleIntent turns into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long ageLimit) {
		Playlist playlist = null;
	
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) { // Loading was stopped
					playlist = null;
					if (this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with the one-day limit and a timestamp two hours old, age is
					// 7,200,000 ms and the playlist is FRESH; a timestamp in the future gives a
					// negative age and STALE.
					long age = now - this.loader.timestamp;
					if (ageLimit <= 0 || (age >= 0 && age <= ageLimit)) {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reaches SAVED and a PLAYLIST_SAVED broadcast only with a non-null playlist, a non-empty name
	 * and no exception from save; every other path ends in ERROR_SAVING. It replaces this.loader,
	 * so a later cancel targets the saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	// The status is persisted so that other components can query it through getStatus()
	private void setStatus(PlaylistStatus status) { 
		this.status = status;
		this.saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		// The file name is the prefix without its trailing dot, and getStatus must use the same
		// name.
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so getStatus in another
				// component sees the new value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; otherwise the last status any instance wrote.
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns the freshness check off, so loads started from this intent never end as
	 * STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio554065_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        this.broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Carries the current status name so receivers can tell failure from cancellation; file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null)
        	broadcast.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
        	broadcast.putExtra(PLAYLIST_EXTRA, playlistId);
        this.broadcastManager.sendBroadcast(broadcast);
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
}
