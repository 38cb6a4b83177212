/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome
 * through local broadcasts and recording progress as a status name in shared preferences. The
 * static currentPlaylist carries a playlist between requests: load and expand store their result
 * in it when broadcasting success, and expand and save read it, so they need a prior load or
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread, which
 * flags the running loader or builder while another intent is still being handled. Other
 * components read progress through getStatus and the is… helpers, which read the same preferences
 * file that setStatus writes.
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
 * As an IntentService, onHandleIntent handles queued intents one at a time on a single worker
 * thread, and the service stops itself once the queue is empty.
 */
public class Audio554114_PlaylistManager extends IntentService
{
	public Audio554114_PlaylistManager()
	{
		// The string names the worker thread that IntentService creates.
		super("Audio554114_PlaylistManager");
	}

	/**
	 * Static so the playlist outlives the service instance, which is destroyed whenever its queue
	 * empties; the loaded and expanded broadcasts replace it.
	 */
	static private Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
		
	/**
	 * Obtained in onCreate; every broadcast here goes through it, so results reach only receivers
	 * registered with LocalBroadcastManager in this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; savePlaylist also replaces it with a loader wrapping the playlist being
	 * saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander; 
	/**
	 * Set only by a cancel request and never cleared, so every later load or expand handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; broadcastError sends this value, so the status must be set
	 * before reporting an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	@Override public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish
		if(status != PlaylistStatus.SAVING)
		{
			// Marks an unfinished load cancelled by writing the loader's state directly.
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The builder is cancelled whatever the status, including during a save.
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Ends in a dot; the preferences file name is this prefix with its last character removed.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev661033.app997082.Audio554114.PlaylistManager.";
	}
	private final static String PREFS_STATUS = "STATUS";

	// -----------------------------------------------------------------------------------------------------------------
	// Intent methods for calling PlaylistManager

	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = getActionPrefix() + "action.";
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";

	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.extra.";

	// Parameters and results
	public static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
	
	// Parameters
	public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// -----------------------------------------------------------------------------------------------------------------
	// Broadcast constants for Audio554114_PlaylistManager

	private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

	// These broadcasts lets calling methods know the results of the PlaylistManager events.

	// Results from PlaylistManager load event
	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";	

	// Results from PlaylistManager expand event
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// Results from PlaylistManager save event
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Result from errors
	public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

	// -----------------------------------------------------------------------------------------------------------------
	// Intent methods from Audio554114_PlaylistManager

	static Intent createLoadIntent(Context context, String filename)
	{
		// A maximum age of 0 makes loadPlaylist accept the saved file however old it is; without
		// this extra, onHandleIntent would use one day.
		final Intent intent = new Intent(Audio554114_PlaylistManager.ACTION_LOAD, null, context, Audio554114_PlaylistManager.class);
		intent.putExtra(Audio554114_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio554114_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread for every start, while onHandleIntent would see a
		// cancel only after the current intent finished, so cancellation is applied here
		// immediately.
		if (intent != null)
		{
			if(ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
			
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(Audio554114_PlaylistManager.EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, applies only when
				// the extra is absent.
				final long maxLoadAgeMillisecs = intent.getLongExtra(Audio554114_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// A null or empty name ends as ERROR_LOADING; broadcastError leaves out a null
				// filename.
				if(fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist loadedPlaylist = loadPlaylist(fileName, maxLoadAgeMillisecs);

				// Any one flag reports cancellation even if the load succeeded, including a
				// cancelled builder left from an earlier expand in this instance.
				if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) // Neither the service nor the loader or expander has been cancelled
				{
					if(loadedPlaylist != null)
					{
						// This also stores the playlist as currentPlaylist before receivers are
						// told.
						broadcastPlaylistLoaded(loadedPlaylist, fileName);
					}
					else
					{
						// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastPlaylistNotLoaded(status, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);					
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Null here means no load or setCurrentPlaylist has stored a playlist yet.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if(unexpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String unexpandedPlaylistId = unexpandedPlaylist.id;
				
				// All four ids must name string arrays; an absent extra yields 0, and
				// getStringArray throws Resources.NotFoundException for an id it cannot find.
				final int filesResId = intent.getIntExtra(Audio554114_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio554114_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audio554114_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audio554114_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(Audio554114_PlaylistManager.EXTRA_FILENAME);				
				// An empty name forces no save, but a null name still reads the flag; with the
				// flag true, savePlaylist gets null and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName)) ? intent.getBooleanExtra(Audio554114_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				
				final Playlist expandedPlaylist;
				// Checked before building, so a cancel received earlier stops the expansion before
				// any builder is created.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					expandedPlaylist = null;
					return;
				}
				else if(unexpandedPlaylist != null)
				{
					final Resources res = getResources();
					if(res != null)
					{
						// Held in the field rather than a local so onStartCommand and onDestroy
						// can cancel it while it is building; id and title come from the
						// unexpanded playlist.
						this.expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if(this.expander != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId); 
							// Folder, author, image and description are carried over from the
							// unexpanded playlist.
							expander.folder = unexpandedPlaylist.folder;
							expander.author = unexpandedPlaylist.author;
							expander.imageUrl = unexpandedPlaylist.imageUrl;
							expander.description = unexpandedPlaylist.description;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build(); 
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
				}
				else
				{
					expandedPlaylist = null;
				}
				
				// The builder's cancellation is checked first, so a cancelled build reports
				// CANCELLED_EXPANDING even when build returned a playlist.
				if((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
				else if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
						
					// AudioService receives the unexpanded playlist, before the broadcast below
					// replaces currentPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);

					broadcastPlaylistExpanded(expandedPlaylist);
					
					// The save runs inline on the same worker thread, so status moves EXPANDED,
					// SAVING, then SAVED or ERROR_SAVING, and listeners get the expanded broadcast
					// first.
					if(saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, fileName);	
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set before any check, so a null currentPlaylist or missing filename moves the
				// status from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlistToSave = currentPlaylist;
				final String fileName = intent.getStringExtra(Audio554114_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlistToSave, fileName);
			}
			else if(ACTION_CANCEL.equals(action)) // Cancelling is handled in onStartCommand
			{
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * recent enough; every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxLoadAgeMillisecs)
	{
		this.loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
	
		if(this.loader != null)
		{
			try
			{
				// Taken before loading, so the file's age is measured from when the load began.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);

				// A cancelled load returns null and leaves the status as LOADING; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long fileAge = now - loader.timestamp;
					// A timestamp in the future also counts as stale; for example, with a one-day
					// maximum of 86,400,000 ms, a file saved 90,000,000 ms ago gives STALE and
					// null.
					boolean isStale = (fileAge<0 || fileAge > maxLoadAgeMillisecs);
					// A maximum age of zero or less accepts the saved file regardless of its age
					if (maxLoadAgeMillisecs > 0 && isStale) 
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist is taken from the loader only on this path, and
						// AudioService hears of it before onHandleIntent broadcasts.
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}

		return loadedPlaylist;
	}

	/**
	 * Only a successful save returns early; a null playlist, a null or empty filename or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null)
		{
			if(filename != null && !"".equals(filename))
			{		
				// Set again because the expand path reaches here with status EXPANDED; while it
				// reads SAVING, onDestroy leaves the loader alone.
				setStatus(PlaylistStatus.SAVING);

				// Replaces any loader from an earlier load, so a later cancel or onDestroy targets
				// this save.
				this.loader = new Playlist.PlaylistLoader(playlist);
				if(this.loader == null)
				{
					return;
				}
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
					// Reported below as ERROR_SAVING
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Persisting the status lets other components read it through getStatus without an instance of
	 * this service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		// getStatus must build the same file name, or it would read a different preferences file.
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if(prefsEdit != null)
			{
				prefsEdit.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				prefsEdit.commit();			
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the file has no status entry yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN; // Default
	
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				// The stored text must be a PlaylistStatus name, as putStatus writes; any other
				// text makes valueOf throw IllegalArgumentException.
				returnValue = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Reads the stored value, so it reflects the last status written by any instance, including
	 * one no longer running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == (PlaylistStatus.LOADING) || status == (PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == (PlaylistStatus.SAVING) || status == (PlaylistStatus.EXPANDING));
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename)
	{
		if(loadedPlaylist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio554114_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so a receiver that calls getCurrentPlaylist sees the loaded
			// playlist.
			currentPlaylist = loadedPlaylist;
			broadcastIntent.putExtra(Audio554114_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(Audio554114_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio554114_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell a stale file from a missing or unreadable one by this extra.
		broadcastIntent.putExtra(Audio554114_PlaylistManager.EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(Audio554114_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if(expandedPlaylist != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, for the same reason as in the loaded broadcast; a following
			// save receives the playlist as an argument instead.
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Every call site sets the status just before calling, so EXTRA_STATUS names the failure; a
	 * null filename or playlist id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio554114_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio554114_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra(Audio554114_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(Audio554114_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
