/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a cached playlist
 * from a file, expanding the current playlist with tracks from resource string arrays, and saving
 * the current playlist to a file. Results pass between jobs through the static currentPlaylist,
 * and outcomes reach other components as local broadcasts named from getActionPrefix(). Each step
 * records a PlaylistStatus in a field and in shared preferences, so static helpers can read it
 * without the service. Cancel intents are caught on the main thread in onStartCommand, which sets
 * volatile flags that the worker checks after loading or building.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio554134_PlaylistManager extends IntentService
{
	/**
	 * Calling getActionPrefix() here is fine during static initialization because it returns a
	 * literal and touches no other static field.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String FILENAME_STATUS = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read by the worker thread, so it is
	 * volatile to make the change visible between them.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	private volatile Playlist.PlaylistLoader playlistCache;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Shared between jobs: load and expand replace it through their broadcast helpers, and expand
	 * and save read it as input. It is static and not volatile, unlike the fields above.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrored into shared preferences by setStatus and sent as the status extra in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio554134_PlaylistManager() {
		super("Audio554134_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		// The SAVING check keeps an in-progress save from being marked cancelled. Only a loader
		// that is pending or running is touched.
		if (status != PlaylistStatus.SAVING
		   && playlistCache != null
		   && (
		      playlistCache.isPending()
		      || playlistCache.isRunning()))
			playlistCache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (builder != null
		   && (
		      builder.isPending()
		      || builder.isRunning()))
			builder.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel must be handled here because onHandleIntent handles queued intents one after
			// another, so a cancel would otherwise wait behind the job it is meant to stop. The
			// intent is still passed to super below, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistCache != null)
					playlistCache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					
				if (builder != null)
					builder.cancel();
					
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	/**
	 * Handle action Load, Expand, Save, Cancel passed in the intent.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day (86400000 ms). createLoadIntent passes 0,
				// which accepts a cached playlist of any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading, so a cancel that arrived during the load replaces
				// whatever status loadPlaylist set with CANCELLED_LOADING.
				if (cancelled
					|| (playlistCache != null && playlistCache.isCancelled())
					|| (builder != null && builder.isCancelled())	) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist here means stale, not found or failed, and broadcastLoaded
				// reports it as not loaded with that status.
				broadcastLoaded(playlist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist baseList = currentPlaylist;

				String id = null;

				if (baseList != null) {
					
					id = baseList.id;
						
					// Each id must name a string array resource. A missing extra yields 0, which
					// is not a valid resource id for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// savePlaylist checks for a null or empty filename itself and reports
					// ERROR_SAVING in that case.
					boolean saveAfterExpanding = !"".equals(filename)
												   && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseList.id);
						return;
					   
					} else if (baseList != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
						
							// Kept in a field rather than a local so onStartCommand and onDestroy
							// can cancel it while tracks are being added or built.
							builder = new Playlist.PlaylistBuilder(baseList.id, baseList.title);
							
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Metadata comes from the base list; only the tracks come from the
								// resource arrays.
								builder.author = baseList.author;
								builder.imageUrl = baseList.imageUrl;
								builder.description = baseList.description;
								builder.link = baseList.link;
								
								playlist = builder
												.addTracks(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}
					
					if (builder != null
						&& builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, id);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the base list. currentPlaylist is then replaced by
						// the expanded playlist inside broadcastExpanded.
						AudioService.onPlaylistExpanded(baseList);
						broadcastExpanded(playlist);
						
						if (saveAfterExpanding)							
							savePlaylist(playlist, filename);
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or filename leads savePlaylist to report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the cache loads and is fresh enough. The status ends as FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistCache = new Playlist.PlaylistLoader();
		
		if (playlistCache == null)
			return playlist;
		
		try
		{
			// Taken before load() so the time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			
			playlistCache.load(this, filename);
		    		
				if (!playlistCache.isCancelled()
					&& !playlistCache.hasFailed()) {

					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// age 90000000 exceeds the limit and the result is STALE. A timestamp in the
					// future gives a negative age, which is also treated as stale.
					long age = now - playlistCache.timestamp;

					// a non-positive maximum age accepts a cached playlist of any age
					if (maxAgeMillis > 0
						&& (
							age < 0
							|| age > maxAgeMillis
							)
						) {
						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = playlistCache.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistCache.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
		
	}
	
	/**
	 * The loader is built around the playlist and used as its writer. Success sends a saved
	 * broadcast and returns early; invalid input or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistCache = new Playlist.PlaylistLoader(playlist);
		
			if (playlistCache == null)
				return;
				
			try
			{
				
				playlistCache.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously on the worker thread, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(FILENAME_STATUS, status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		// Persist the status so it can be queried through getStatus()
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());

				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the same preferences file name that saveStatus writes, so the two names must stay
	 * identical. valueOf accepts only enum constant names, which saveStatus stores via name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554134.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
            if (prefs.contains(FILENAME_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(FILENAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		
		return status;
	}										 				
    
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any cached copy is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio554134_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
			
		return intent;
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		// The action name is chosen by whether a playlist came back: a null playlist sends
		// PLAYLIST_NOT_LOADED, otherwise PLAYLIST_LOADED.
		String action = playlist == null ? getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" : getActionPrefix() + "broadcast.PLAYLIST_LOADED";

		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (playlist == null) {
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
		} else {
			// Set before sending so receivers that call getCurrentPlaylist on the broadcast
			// already get the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}	

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}	
	
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers of the single error action whether a job was cancelled, not
		// found, or failed to load, expand or save.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)			
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(intent);
	}	
	
	/**
	 * Receivers must match the full action, this prefix followed by "broadcast." and the event
	 * name.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app997082.Audio554134.PlaylistManager.";
	}
}
