/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a named file with a
 * PlaylistLoader, checks the file's age and publishes the result. An expand rebuilds the shared
 * current playlist from four resource string arrays with a PlaylistBuilder and can then save it.
 * Every status change is also written to private shared preferences, so other components can read
 * it through the static helpers. A cancel request is acted on in onStartCommand, on the main
 * thread, so it can flag the job that is already running.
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

public class Audio554125_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, this stays set for the life of this service instance, so later loads and expands
	 * on the same instance also take their cancelled branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; broadcastLoaded and broadcastExpanded write
	 * it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio554125_PlaylistManager()
	{
		super("Audio554125_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{ currentPlaylist = playlist; }
	
	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save, the loader field holds the save loader, so it is not marked cancelled;
		// only a load in progress is stopped here.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Checked here rather than in onHandleIntent because the worker handles intents in
			// turn and would only see this one after the current job ended.
			if ("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		if ("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
			// The default is 86,400,000 ms (one day); createLoadIntent sends 0, which turns the
			// age check off.
			final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is tested before the result, so a playlist that loaded fully is
				// still discarded if a cancel arrived meanwhile.
				if (cancelled
					|| (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
						broadcastLoaded(playlist, filename);
				}
				else
				{
					// Reached when nothing was cancelled and no playlist came back; the STATUS
					// extra tells receivers whether it was STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if ("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on the shared playlist, which an earlier load or expand must have
			// set.
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			
			final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; savePlaylist then rejects it and broadcasts
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else {
				if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The builder takes the id and title, then copies the remaining metadata;
						// addTracks gets the four arrays as parallel lists of track fields.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.link = playlist.link;
							expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// A cancelled builder wins over any playlist it built, matching the load path.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null)
					broadcastExpanded(expandedPlaylist);
				// The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
			// A null current playlist or missing filename is handled inside savePlaylist as
			// ERROR_SAVING.
			savePlaylist(playlist, filename);
		}
		else if ("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// The new loader replaces the field, so onDestroy and a cancel act on this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{ 
			try
			{
				// Taken before load so the file's age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader is cancelled, status stays LOADING and null is returned. When it
				// fails without throwing, status becomes ERROR_LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: maxAgeMillis 86,400,000 and a timestamp two days old give
					// 172,800,000, which exceeds it, so the status is STALE and null is returned.
					// A timestamp in the future gives a negative age and is also stale.
					long fileAge = now - loader.timestamp;
					if (maxAgeMillis > 0L && (fileAge < 0 || fileAge > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// Caught ahead of IOException because it is a subclass; a missing file gets its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// One flag sends invalid input and write failures down the same error path.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so onDestroy, seeing status SAVING, leaves this save
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates both the in-memory status used in broadcasts and the persisted copy read by
	 * getStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{ 
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{ return getStatus(context) == PlaylistStatus.EXPANDING; }
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.action.LOAD", null, context, Audio554125_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		// Zero max age skips the staleness check, so any successfully read file counts as FRESH.
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastLoaded(Playlist playlist, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers calling getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app997082.Audio554125.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failure kinds apart by this status name, since every error shares one
		// action.
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Action and broadcast names start with this prefix; the extra keys use a different one.
	 */
	public static String getActionPrefix()
	{ return "com.mivorio.dev661033.app997082.Audio554125.PlaylistManager."; }

}
