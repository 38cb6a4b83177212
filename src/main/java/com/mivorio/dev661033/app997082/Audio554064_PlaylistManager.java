/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a full playlist from string-array resources plus the current playlist's
 * metadata, and SAVE writes the current playlist to a file. The static currentPlaylist is the
 * hand-off point between these steps; it is replaced just before a loaded or expanded broadcast
 * goes out, so receivers can read it through getCurrentPlaylist. Each status change is persisted
 * to private SharedPreferences, so other components can poll it with getStatus without binding.
 * Results are sent as local broadcasts, and CANCEL is handled on the main thread in onStartCommand
 * so it reaches work already running.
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

public class Audio554064_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance; EXPAND and SAVE take it as their input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy. playlistStore holds either the loader of the current load or
	 * the one wrapping the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by CANCEL; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	/**
	 * Created in onCreate, so the broadcast helpers depend on onCreate having run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio554064_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio554064_PlaylistManager");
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
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled when the service goes away, except while
		// SAVING, so a save already under way is left to finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy with an
		// earlier intent, so CANCEL flags the live loader and builder here instead of waiting its
		// turn in the queue.
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);
		
		final String action = intent.getAction();
		if ("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		
		// CANCEL is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();

		if ("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
			// When the extra is absent the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
			
			// A missing or empty name fails at once with ERROR_LOADING, before any loader exists.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Null means not found, stale, failed or cancelled; the status set inside tells which.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation outranks the result: even a playlist that did load is dropped and
			// reported as CANCELLED_LOADING.
			if (cancelled 
					|| playlistStore != null && playlistStore.isCancelled() 
					|| playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// A null playlist here becomes a PLAYLIST_NOT_LOADED broadcast carrying the status,
			// such as NOT_FOUND or STALE.
			broadcastLoaded(filename, playlist);
		}
		else if ("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read once so the whole expansion works on one playlist even if currentPlaylist is
			// replaced meanwhile.
			final Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = oldPlaylist.id;
			
			//  oldPlaylist contains the collapsed playlist which we expand into newPlaylist
			Playlist newPlaylist = null;
			final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String saveFilename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
			// An empty name turns saving off; a null name still passes this test and is then
			// rejected by savePlaylist with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			final Resources res;
			// A CANCEL that arrived before expansion starts stops here without building anything.
			if (cancelled) {
				newPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else if ((res = getResources()) != null) {
				
				// Kept in the field before use so CANCEL and onDestroy can reach it while
				// addTracks runs.
				playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
				
				if (playlistExpander != null) {
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypesStrings = res.getStringArray(trackTypesResId);
					
					final Playlist.PlaylistBuilder expander = playlistExpander;
					// The expander takes the collapsed playlist's metadata and expands the tracks
					// of the resource arrays.
					expander.author = oldPlaylist.author;
					expander.description = oldPlaylist.description;
					expander.imageUrl = oldPlaylist.imageUrl;
					expander.link = oldPlaylist.link;
					
					newPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStrings).build();
				}
			}

			
			// A builder cancelled during addTracks outranks any playlist it produced.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the old, collapsed playlist before broadcastExpanded
				// replaces currentPlaylist.
				AudioService.onPlaylistExpanded(oldPlaylist);
				if (newPlaylist != null) {
					broadcastExpanded(newPlaylist);
				}
				
				// Saving comes after the EXPANDED broadcast, so the status then moves on to SAVING
				// and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, saveFilename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.action.CANCEL".equals(action)) {  
			// cancelling is handled in onStartCommand
		}
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistStore  = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			try {
				// Taken before load, so the age counts from when loading began.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// On cancel the status stays LOADING so the caller can set CANCELLED_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (!playlistStore.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age is over the limit and the result is STALE with no playlist; a timestamp
				// in the future gives a negative age and is stale too. A limit of 0 or less skips
				// the check.
				final long age = now - playlistStore.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Only a fresh load becomes a Playlist and is reported to AudioService.
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} 
			catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Failures broadcast their own error here, so callers need no check.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing playlistStore lets onDestroy see this loader, which it leaves alone while
		// status is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) return;
		
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager", MODE_PRIVATE);
		if (sp == null) return;
		
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null) return;
		
		editor.putString(key, status.name());
		// commit blocks until stored; setStatus is only reached from onHandleIntent, so this
		// blocks the worker thread, not the main one.
		editor.commit();
	}
	
	/**
	 * Works from any ContextWrapper, even when the service is not running, and gives UNKNOWN
	 * before any status is stored. The stored string is an enum constant name, so renaming a
	 * constant changes what valueOf accepts.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager", MODE_PRIVATE);
		if (sp == null)
			return status;
		
		if (sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends a max age of 0, so loads started through this intent never report STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.action.LOAD", null, context, Audio554064_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}
		else {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers find the new playlist through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastExpanded(Playlist newPlaylist) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = newPlaylist;
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for each failure and cancellation; the status extra tells them apart, and the filename
	 * or id is added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app997082.Audio554064.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Actions and broadcasts share this prefix; extra keys use a different one that lacks the
	 * Audio554064 part.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev661033.app997082.Audio554064.PlaylistManager."; }
}
