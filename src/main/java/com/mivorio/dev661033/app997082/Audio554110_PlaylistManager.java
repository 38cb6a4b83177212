package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev661033.app997082.Playlist.PlaylistBuilder;
import com.mivorio.dev661033.app997082.Playlist.PlaylistLoader;
import com.mivorio.dev661033.app997082.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService, so LOAD, EXPAND and SAVE run one at a time on a single worker thread. CANCEL is
 * acted on in onStartCommand on the main thread so it can interrupt the job already running. Each
 * step's status is kept in a field and persisted in preferences, so other components can read it
 * through the static helpers.
 */
public class Audio554110_PlaylistManager
		extends IntentService {

	// Play list management actions
	// The service can: load the list from a file, expand it from resources,
	// save it, or cancel those operations.

	// During loading, expanding or saving a playlist, any status requests will return the current
	// state.

	// sends the local broadcasts
	private android.support.v4.content.LocalBroadcastManager			broadcastManager;

	// the playlist
	private static Playlist							currentPlaylist;

	/**
	 * The playlist is static, so it is shared across service instances and outlives onDestroy
	 * within the process.
	 */
	static void				setCurrentPlaylist(Playlist playList)
	{
		currentPlaylist = playList;
	}

	static Playlist			getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// material involved in the current processing
	private volatile PlaylistLoader					loader;
	/**
	 * These are written on the worker thread and read on the main thread by onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile PlaylistBuilder				builder;
	private volatile PlaylistStatus					status = PlaylistStatus.UNKNOWN;

	// keep track of whether to continue processing
	private volatile boolean						cancelled;

	public Audio554110_PlaylistManager() {
		super("Audio554110_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Unless we are saving, cancel a load that is still in progress,
		// although this won't be immediate
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			// savePlaylist also stores its loader in this field, so without the SAVING test a save
			// in progress would be marked cancelled.
			loader.state = LoaderState.CANCELLED;
		}

		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches work in
		// progress instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancelling interrupts current loading or expanding

			// This will interrupt any background processing
			cancelled = true;

			// cancelled is never cleared, so every later LOAD or EXPAND this instance handles ends
			// as cancelled.
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}

			// Finished
			stopSelf();
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)	{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Loading the list

				// Update status to reflect we're loading this playlist, completely
				// replacing any previous status
				setStatus(PlaylistStatus.LOADING);

				// get parameters
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

				// maximum age of the saved playlist, one day by default
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A null name is left out of the error broadcast, while an empty one is sent as
				// is.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					// a file name is required
					sendErrorBroadcast(playlistFileName, null);
					return;
				}

				// Load the play list
				final Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);

				// Stop here if the loading was cancelled
				if (cancelled || loader != null && loader.isCancelled()
						|| builder != null && builder.isCancelled()) {
					// The status must be set before sendErrorBroadcast, which copies the current
					// status into EXTRA_STATUS. A playlist that was loaded before the cancel is
					// dropped here.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(playlistFileName, null);
					return;
				}

				// If we have created a play list, send a broadcast to say so
				// otherwise send a not loaded broadcast
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						// currentPlaylist is replaced before broadcasting, so receivers calling
						// getCurrentPlaylist see the loaded list.
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// keep the playlist in the manager for later use
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The status extra tells receivers why nothing was loaded, for example STALE
					// or NOT_FOUND.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expanding the list

				// Update status to reflect we're expanding, completely
				// replacing any previous status
				setStatus(PlaylistStatus.EXPANDING);

				// Now get the data to expand the play list
				final Playlist playList = currentPlaylist;
				// A LOAD or setCurrentPlaylist must have set currentPlaylist first, otherwise
				// there is nothing to expand.
				if (playList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// While we still have the playlist, get the id
				final String playlistId = playList.id;

				// Each id must name a string array resource. The default 0 is not a valid resource
				// id, so a missing extra makes getStringArray throw.
				final int playListFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int playListTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int playListDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int playListTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off. A null one passes here, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(playlist_filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// If the user has set the flag to cancel, don't expand the list
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playList.id);
					return;
				} else if (playList != null) {
					// Get the resources
					final Resources resources = getResources();
					if (resources != null) {
						// Construct the complete play list
						builder = new PlaylistBuilder(playList.id, playList.title);
						// The builder is held in the field so onStartCommand or onDestroy can
						// cancel it while tracks are added and built.
						if (builder != null) {
							String[] files = resources.getStringArray(playListFilesId);
							String[] titles = resources.getStringArray(playListTitlesId);
							String[] descriptions = resources.getStringArray(playListDescriptionsId);
							String[] trackTypes = resources.getStringArray(playListTrackTypesId);
							final PlaylistBuilder playlistBuilder = builder;
							playlistBuilder.author = playList.author;
							playlistBuilder.imageUrl = playList.imageUrl;
							playlistBuilder.link = playList.link;
							playlistBuilder.description = playList.description;
							expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Report a cancel during the expansion, otherwise the result
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (expandedPlaylist != null) {
					// Mark we've done it
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playList);

					// When we return from expansion, send a broadcast
					if (expandedPlaylist != null) {
						// As with loading, currentPlaylist is switched before the broadcast goes
						// out.
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// keep the expanded playlist in the manager for later use
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// If required, save the resulting list
					if (saveAfterExpanding) {
						// This runs after EXPANDED was set and broadcast, so a failed save changes
						// the status to ERROR_SAVING without undoing the expansion.
						savePlaylist(expandedPlaylist, playlist_filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saving the list

				setStatus(PlaylistStatus.SAVING);

				// This saves whatever currentPlaylist holds; a null playlist or a missing file
				// name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do, cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Load the playlist from the given file, unless it is older than the given maximum age.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the load's own duration does not count
				// toward the age.
				long loadStartedAtMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A playlist that is too old or dated in the future is stale
					final long playlistAgeMillisecs = loadStartedAtMillisecs - loader.timestamp;
					// Example with the default max age of 24 * 60 * 60 * 1000 = 86,400,000 ms: a
					// file last modified 90,000,000 ms before the start is STALE. One modified
					// after the start gives a negative age and is STALE too. A max age of 0 or
					// less accepts any age.
					if (maxAgeMillisecs > 0
							&& (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the file is stale, missing, failed or cancelled.
		return loadedPlaylist;
	}
	
	/**
	 * Save the playlist to the given file and report the result.
	 */
	private void savePlaylist(final Playlist playList, final String filename)
	{
		if (playList != null && filename != null && !"".equals(filename)) {
			// The status is set again here because EXPAND calls this after setting EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playList);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				sendSavedBroadcast(filename);
				// Returning skips the error report below, which every other path reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	//
	// Status
	//

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus called right afterwards from another
				// component sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * This reads the persisted status, so it needs no running service instance, and it returns
	 * UNKNOWN if nothing was stored. valueOf throws if the stored text is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	// A few convenience checks of the saved status

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING; 
	}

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

    static Intent createLoadIntent(Context context, String filename) {
        // Load intent without a maximum age
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio554110_PlaylistManager.class);
    	// general extras
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }

	/**
	 * Send a broadcast message to say we've saved the play list
	 */
	private void sendSavedBroadcast(final String filename)
	{
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Send an error broadcast message for the given filename
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers set the status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static final String				BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String				BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String				BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String				BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String				BROADCAST_ERROR = "com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.broadcast.ERROR";

	static final String						ACTION_LOAD = "com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.action.LOAD";
	static final String						ACTION_EXPAND = "com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.action.EXPAND";
	static final String						ACTION_SAVE = "com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.action.SAVE";
	static final String						ACTION_CANCEL = "com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.action.CANCEL";

	static final String						EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
	static final String						EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String						EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
	static final String						EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
	static final String						EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
	static final String						EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
	static final String						EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String						EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String						EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// preferences holding the status
	private static final String				PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554110.PlaylistManager";
	private static final String				STATUS_KEY = "STATUS";

	/**
	 * This matches the start of the ACTION_ and BROADCAST_ names but not the EXTRA_ names, which
	 * lack the Audio554110 part.
	 */
	public static String					getActionPrefix()
	{
		return "com.mivorio.dev661033.app997082.Audio554110.PlaylistManager.";
	}

}
