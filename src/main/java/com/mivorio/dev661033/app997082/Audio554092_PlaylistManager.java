package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app997082.Playlist.PlaylistBuilder;
import com.mivorio.dev661033.app997082.Playlist.PlaylistLoader;
import com.mivorio.dev661033.app997082.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one queued intent at a time on its worker
 * thread. Each step's status goes to SharedPreferences so other components can poll it, and each
 * outcome is sent as a local broadcast.
 */
public class Audio554092_PlaylistManager extends IntentService
{
	//=========================================================================
	// Constants
	//=========================================================================

	// Prefix of the actions and broadcasts
	private static final String prefix = "com.mivorio.dev661033.app997082" + ".Audio554092.PlaylistManager.";

	// Prefix of the extras
	private static final String extrasPrefix = "com.mivorio.dev661033.app997082" + ".PlaylistManager.";

	// Name of the SharedPreferences holding the current status
	private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app997082" + ".Audio554092.PlaylistManager";

	// Actions that can be performed
	protected static final String ACTION_LOAD = prefix + "action.LOAD";
	protected static final String ACTION_EXPAND = prefix + "action.EXPAND";
	protected static final String ACTION_SAVE = prefix + "action.SAVE";
	protected static final String ACTION_CANCEL = prefix + "action.CANCEL";

	// Parameters to actions
	protected static final String EXTRA_FILENAME = extrasPrefix + "extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = extrasPrefix + "extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = extrasPrefix + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = extrasPrefix + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = extrasPrefix + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = extrasPrefix + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = extrasPrefix + "extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = extrasPrefix + "extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = extrasPrefix + "extra.PLAYLIST_ID";

	// Broadcasts that are sent
	protected static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

	// SharedPreferences key to get at current status
	private static final String STATUS_KEY = "STATUS";

	//=========================================================================
	// Variables
	//=========================================================================

	// Loader object, needed in case operation is cancelled
	private volatile PlaylistLoader loader;

	// PlaylistBuilder object, needed in case expansion operation is cancelled
	private volatile PlaylistBuilder expander;

	// The current playlist in use
	private static Playlist currentPlaylist;

	// Local broadcast manager for sending broadcast messages
	private LocalBroadcastManager broadcastManager;

	// Set to true if load/expanding has been cancelled
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy and
	 * onStartCommand run on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//=========================================================================
	// Constructor
	//=========================================================================
	public Audio554092_PlaylistManager()
	{
		// Names the worker thread.
		super("Audio554092_PlaylistManager");
	}

	//=========================================================================
	// Static accessor method
	//=========================================================================

	/**
	 * Sets the playlist to be used for playback
	 * 
	 * @param newCurrentPlaylist The playlist to be used for playback
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		// Static, so the playlist outlives each service instance; IntentService stops itself once
		// its queue drains.
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Returns the playlist being used for playback
	 * 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	//=========================================================================
	// Service Lifecycle
	//=========================================================================

	/**
	 * On creation, get ready for local broadcasts
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * On destruction, cancel any pending operations
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A loader used for saving is left to finish, so shutting down does not cancel a save in
		// progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * On starting, first check for a request to cancel operation
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// First, check to see if this is a request to cancel previous
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Runs on the main thread as soon as the cancel arrives, so work already running on
			// the worker sees it. Nothing here resets the flag, so it holds for the rest of this
			// instance.
			cancelled = true;

			if (loader != null)
			{
				loader.state = LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued, but onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Based on the action, call the appropriate local function to perform a load, expand, or save operation
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Check for a load action
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// Get necessary parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is absent. createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Attempt to load playlist, check if operation is cancelled
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loading, because loadPlaylist returns whatever it read even if
					// a cancel arrived meanwhile.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Playlist obtained
						if (playlist != null)
						{
							// Broadcast that playlist has been loaded
							if (playlist != null)
							{
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only on success, so a failed or stale load keeps the
								// previous playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}

			// Expand the given playlist
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean succeeded = false;

				// Get required parameters
				Playlist expandedPlaylist = null;
				boolean mustSave = false;
				// Expands whatever playlist is current when this intent runs.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// Callers must pass all four array ids. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					mustSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// If cancelled before getting here, do nothing
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						// We haven't been cancelled, so get a PlaylistBuilder object
						final Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel the build
							// from the main thread.
							expander = new PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								// If we received an expander object, use it to build the expanded playlist
								final String[] files = resources.getStringArray(filesResId);
								final String[] fileTitles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
								// Metadata comes from the loaded playlist; only the tracks come
								// from resources.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(files, fileTitles, descriptions, trackTypeNames).build();
							}
						}						
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Cancellation has already been reported above
					}
					else if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						// Playlist was expanded successfully
						if (expandedPlaylist != null)
						{
							succeeded = true;
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the playlist as it was before expansion. currentPlaylist is
							// replaced below.
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null)
							{
								// Broadcast that playlist has been expanded
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}

					// Saves only after a successful, uncancelled expansion, on this same worker
					// thread, so the save finishes before the next queued intent starts.
					if (succeeded && mustSave)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			}

			// Save the current playlist
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Attempts to open the file indicated by filename. Based on whether the file exists and how
	 * long it has been since it was last updated, it will build a playlist object.
	 *
	 * @param filename - filename of the playlist
	 * @param maxAgeInMillisecs - maximum age of the file for it to be used
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		// Stored in the field so a cancel request can reach this load.
		loader = new PlaylistLoader();
		Playlist result = null;

		if (loader != null)
		{
			try
			{
				// Taken before reading, so the time spent reading the file does not count toward
				// its age.
				final long currentTimeMillis = System.currentTimeMillis();

				// Load data from the file, checking if operation has been cancelled
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status unchanged; a failed one sets
				// ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					result = null;
				}
				else
				{
					// Example: file written 10 minutes ago with a maximum of 3,600,000 gives an
					// age of 600,000, so it is used. A negative age (timestamp in the future)
					// counts as stale, and a maximum of 0 or less accepts any age.
					final long ageInMillisecs = currentTimeMillis - loader.timestamp;
	
					// If maxAgeInMillisecs is > 0, then ignore if older than maxAgeInMillisecs
					if ((maxAgeInMillisecs <= 0) || ((ageInMillisecs >= 0) && (ageInMillisecs <= maxAgeInMillisecs)))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// We couldn't open it for reading
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Saves the indicated playlist to the given file.
	 *
	 * @param playlist - the given Playlist object
	 * @param filename - the filename to be used
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty input is rejected before any loader is created.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy does not cancel this loader.
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status to the given new status and stores it
	 *
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first because the broadcasts read status from memory, not from
		// preferences.
		status = newStatus;
		writeStatus(STATUS_KEY, newStatus);
	}

	/**
	 * Writes the given status to SharedPreferences to be read by other functions/activities
	 *
	 * @param keyName
	 * @param status
	 */
	private void writeStatus(String keyName, PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(keyName, status.name());
				// commit() writes synchronously, so the stored status is in place before the
				// broadcast that follows.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Reads the current status from SharedPreferences
	 *
	 * @return The stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Falls back to UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException
		// for a stored name not in the enum.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Same name and mode as writeStatus, so both sides read the same store.
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(STATUS_KEY))
			{
				final String playlistStatusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(playlistStatusName);
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// Reads the stored status, which may have been left by a service instance that has since
		// stopped.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio554092_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist, so a saved file is used however old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Broadcasts that the playlist has been saved to the given file.
	 * 
	 * @param filename
	 */
	private void broadcastSaved(String filename)
	{
		// Broadcast message
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts an error together with the current status.
	 *
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast message
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of the error so receivers can tell which step failed.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix()
	{
		return prefix;
	}
}
