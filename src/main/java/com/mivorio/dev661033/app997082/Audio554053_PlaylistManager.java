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

/**
 * An {@link IntentService} subclass which loads, expands and saves playlists
 * in a background thread.
 */
public class Audio554053_PlaylistManager extends IntentService {

	/**
	 * Every action constant starts with this prefix, which getActionPrefix exposes to callers.
	 */
	private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.";
	// Intent actions to perform
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.action.SAVE";

	// Intent parameters
	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";

	// Broadcasts sent by this service
	public static final String BROADCAST_ERROR = "com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app997082.Audio554053.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static public String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	private static final String PREFERENCES_FILENAME = "com.mivorio.dev661033.app997082.Audio554053.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	// Maintain the latest expanded playlist
	private static Playlist currentPlaylist;

	// Details of current task
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;

	// Used to broadcast messages back to the activity.
	private LocalBroadcastManager broadcastManager;

	public Audio554053_PlaylistManager() {
		super("Audio554053_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist) {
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

	/**
	 * onDestroy leaves the loader alone while SAVING because savePlaylist reuses playlistStore as
	 * the writer, and cancelling it could interrupt a write in progress.
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading or building which is still in progress.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null
					&& (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistBuilder != null
				&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL can take effect while
	 * onHandleIntent is busy on the worker thread. That is why the shared fields are volatile. The
	 * cancel intent is still passed to super and queued, where onHandleIntent matches no action
	 * for it.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing here resets this flag, so later LOAD or EXPAND intents handled by this
				// same instance will report cancellation.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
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
				// Defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel arrived is dropped and not broadcast.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename skips loading entirely and reports ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier LOAD. If there is none, the
				// error broadcast carries neither filename nor id.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					final String id = playlist.id;

					// Get the playlist parameters from the intent
					final int filesResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A non-empty filename plus the flag enables saving. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !("".equals(filename)) ? (intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
							: false;

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.playlistBuilder = new Playlist.PlaylistBuilder(
									playlist.id, playlist.title);
							if (playlistBuilder != null) {
								final String[] files = resources
										.getStringArray(filesResourceId);
								final String[] titles = resources
										.getStringArray(titlesResourceId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResourceId);

								this.playlistBuilder.title = playlist.title;
								this.playlistBuilder.imageUrl = playlist.imageUrl;
								this.playlistBuilder.description = playlist.description;
								this.playlistBuilder.author = playlist.author;

								expandedPlaylist = playlistBuilder.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Builder cancellation takes precedence over any playlist it may have built.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						// Expansion cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);

							if (expandedPlaylist != null) {

								// Remember this latest playlist expansion
								// globally
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist is stored before broadcasting, so
								// receivers calling getCurrentPlaylist see it.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Now save the playlist if we have been requested
							// to do so
							if (save) {
								// Saving follows the EXPANDED broadcast, and status moves on to
								// SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Loads a playlist from disk.
	 * 
	 * @param filename
	 *            The name of the file on disk from which to load the playlist.
	 * @param maxAge
	 *            If the file is older then this the playlist will not be
	 *            restored.
	 * @return The loaded playlist.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// The time is taken before open, so the time spent opening does not add to the
				// file's age.
				final long now = System.currentTimeMillis();

				// Open the file and read the header information
				this.playlistStore.load(this, filename);
				// A cancelled open returns null and leaves the status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = now - playlistStore.timestamp;
					// A maxAge of zero or less disables the check. With the one-day default, a
					// file stamped 25 hours earlier is STALE. So is a timestamp in the future,
					// since that gives a negative age.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the playlist to disk.
	 * 
	 * @param playlist
	 *            The playlist to be saved.
	 * @param filename
	 *            The name of the file in which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader, and onDestroy relies on the SAVING status to leave this
			// writer running.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the playlist has been saved
					broadcastSaved(filename);
					// Returning here skips the error path below, which every other outcome
					// reaches.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// If we have reached this point something has gone wrong
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Set the current status of the manager. This is also persisted to
	 * preferences.
	 * 
	 * @param status
	 *            The new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The status is persisted on every change so other components can read it through
		// getStatus without a reference to this service.
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}

	/**
	 * Persists the given status in the preferences of this manager.
	 * @param key The key for this preference.
	 * @param status The current status value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes before returning, so a getStatus call straight after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last persisted status of this manager.
	 * 
	 * @param context The context from which requested.
	 * @return The current status of this manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// With no stored key the status is UNKNOWN. A stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(
						PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent which loads the playlist from the given file without
	 * checking its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio554053_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age disables the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Broadcasts that a playlist has been saved.
	 * @param filename The name of the file in which it has been saved.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio554053_PlaylistManager.EXTRA_FILENAME,
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts an error which occurred while loading, expanding or saving
	 * the playlist.
	 * 
	 * @param filename
	 *            The original filename which was being saved or loaded.
	 * @param playlistId
	 *            The playlist ID which was being or was used for expansion.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included. Filename and playlist id are added only when they are
		// non-null, so receivers must allow for either being absent.
		broadcastIntent.putExtra(Audio554053_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					Audio554053_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					Audio554053_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
