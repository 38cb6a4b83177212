/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist, expanding the
 * current one with tracks from string-array resources, and saving it to a file. The action of each
 * queued Intent picks the job. Progress is written as a status name to private SharedPreferences,
 * so other components can read it through the static helpers. Each outcome is announced as a local
 * broadcast. The static currentPlaylist carries a playlist from a load to a later expand or save,
 * and a CANCEL intent flags the loader and builder that onHandleIntent checks once its work
 * returns.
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

public class Audio554131_PlaylistManager extends IntentService {
	public Audio554131_PlaylistManager() {
		super("Audio554131_PlaylistManager");
	}
	
	/**
	 * Mirrors the last value given to setStatus. It is volatile because onDestroy and
	 * onStartCommand read it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader from the most recent loadPlaylist or savePlaylist call; each of those calls
	 * replaces it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent and never cleared for the life of this service instance, so
	 * every later job in the queue also reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives one service instance; a load or a successful expand replaces it
	 * before the matching broadcast goes out.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so stopping the service does not mark a file
		// write as cancelled.
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isRunning() || store.isPending()))
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((builder != null) && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : "";
		// onStartCommand runs on the main thread before the intent is queued, so this reaches a
		// load or expand already running. The CANCEL intent is still passed to super, and
		// onHandleIntent ignores it.
		if ((intent != null) && ("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.action.CANCEL").equals(action)) {
			cancelled = true;
			if (store != null)
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (builder != null) 
				builder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting the status lets getStatus report it without binding to the service.
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null) {
	      SharedPreferences.Editor editor = prefs.edit();
	      if (editor != null) {
	        editor.putString(key, status.name());
	        // commit writes synchronously, so a getStatus call right after this sees the new
	        // value.
	        editor.commit();
	      }
	    }
    }
    
	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
    }
	
	static boolean isExpanding(ContextWrapper context) {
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
	
	static Intent createLoadIntent(Context context, String filename) {
    	Intent result = new Intent("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.action.LOAD", 
    			null, context, Audio554131_PlaylistManager.class);
		result.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		result.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
    	return result;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of sending, which tells the receiver which job failed and
		// how.
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) 
			intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) 
			intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000
				// ms.
				long maxAge = intent.getLongExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist that loaded just before the
					// cancel is still reported as cancelled and is not stored.
					if (cancelled || ((store != null) && store.isCancelled()) || ((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist tells the receiver why: STALE, NOT_FOUND
						// or ERROR_LOADING, or LOADING if the loader stopped without failing.
						broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The caller must supply all four array ids. A missing one stays 0, and
					// getStringArray throws for an id that does not exist.
					final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							String[] files, titles, descriptions, trackTypes;
							if (builder != null) {
				                files = r.getStringArray(filesResId);
				                titles = r.getStringArray(titlesResId);
				                descriptions = r.getStringArray(descriptionsResId);
				                trackTypes = r.getStringArray(trackTypesResId);
				                builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
								builder.description = playlist.description;
				                builder.link = playlist.link;
				                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The status can be CANCELLED_EXPANDING here only if the cancelled branch
					// above set it and already sent the error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before building.
					}
					else if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion, not
						// expandedPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs on this same worker thread, so the status moves on from
						// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfter) 
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever an earlier load or expand left in currentPlaylist. If that is
				// null, the result is ERROR_SAVING.
				Playlist playList = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME"); 
				savePlaylist(playList, filename);
			}
			else if (("com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.action.CANCEL").equals(action)) {
			}
		}
	}
	
	/**
	 * Returns the stored playlist only when it loaded without cancel or failure and is fresh
	 * enough. Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		store = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (store != null) {
			try {
				// The time is read before loading, so the time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled load that did not fail leaves the status at LOADING; onHandleIntent
				// then sets CANCELLED_LOADING.
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = (now - store.timestamp);
					// For example, with the one-day default and a timestamp two hours old, age is
					// 7,200,000, which is no more than 86,400,000, so the playlist is fresh. A
					// timestamp in the future gives a negative age and counts as stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;		
	}
	
	/**
	 * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED on success. Any
	 * rejected input or write failure ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !("").equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing store while the status is SAVING means onDestroy will not mark this loader
			// cancelled.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A null playlist, a null or empty filename, and an IOException all reach this same
		// ERROR_SAVING report.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename ,null);
		}
	}
	
	/**
	 * Action and broadcast strings begin with this prefix; the extra keys use a different prefix
	 * that does not contain Audio554131.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app997082.Audio554131.PlaylistManager.";
	}
}
