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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio556016_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, so changing it renames all of
	 * them at once and every sender and receiver must match.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app997082.Audio556016.PlaylistManager.";
	}

	/**
	 * Extra keys are literal strings that do not use getActionPrefix(); senders and receivers must
	 * use these same constants.
	 */
	public static class Extras {
		public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
		public static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
		public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";

		/**
		 * Tells the playlist manager whether to immediately save the playlist
		 * after expanding it.
		 */
		public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		/** Containing the files R.array resource ID */
		public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";

		/** Containing the titles R.array resource ID */
		public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";

		/** Containing the descriptions R.array resource ID */
		public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

		/** Containing the track_types R.array resource ID */
		public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";

		/** The maximum age in milliseconds of a cached Playlist */
		public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}

	public static class Broadcast {
		/**
		 * Filter is private, so code outside this class cannot refer to these constants and a
		 * receiver elsewhere must match the same full strings.
		 */
		private static class Filter {
			public static final String PLAYLIST_LOADED = Audio556016_PlaylistManager.getActionPrefix()
					+ "broadcast.PLAYLIST_LOADED";

			public static final String PLAYLIST_NOT_LOADED = Audio556016_PlaylistManager.getActionPrefix()
					+ "broadcast.PLAYLIST_NOT_LOADED";

			public static final String PLAYLIST_EXPANDED = Audio556016_PlaylistManager.getActionPrefix()
					+ "broadcast.PLAYLIST_EXPANDED";

			public static final String PLAYLIST_SAVED = Audio556016_PlaylistManager.getActionPrefix()
					+ "broadcast.PLAYLIST_SAVED";

			public static final String ERROR = Audio556016_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
		}
	}

	public static class Actions {
		public static final String ACTION_LOAD = Audio556016_PlaylistManager.getActionPrefix() + "action.LOAD";
		public static final String ACTION_EXPAND = Audio556016_PlaylistManager.getActionPrefix() + "action.EXPAND";
		public static final String ACTION_SAVE = Audio556016_PlaylistManager.getActionPrefix() + "action.SAVE";
		public static final String ACTION_CANCEL = Audio556016_PlaylistManager.getActionPrefix() + "action.CANCEL";
	}

	/**
	 * A PlaylistLoader which is created to load a Playlist from the cache if
	 * one is available
	 */
	private volatile PlaylistLoader playlistLoader;

	/** A PlaylistBuilder which is created to expand the Playlist */
	private volatile PlaylistBuilder playlistExpander;

	/** The current playlist - set by the loader or the expander */
	private static Playlist currentPlaylist;

	/**
	 * Kept both here and in SharedPreferences by setStatus(); the static getters read only the
	 * stored copy, so they work without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by onStartCommand() and read on the worker thread, hence volatile. It
	 * is only ever set to true, so any later LOAD or EXPAND on this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio556016_PlaylistManager() {
		super("Audio556016_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate(); // if we override this we must call the superclass
							// method!

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While a save is in progress the loader is not marked cancelled, so the save can finish; a
	 * running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Let the Loader and Expander know that they should stop
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy(); // if we override this we must call the superclass
							// method!
	}

	/**
	 * This gets called *every time* the Service is Started.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle the cancel action here, before the Intent is queued for the
		// worker thread
		if (intent != null) {
			
			// See what action we received
			String action = intent.getAction();

			// Cancel is handled here on the main thread because onHandleIntent() runs queued
			// intents one at a time, so a queued cancel would only be seen after the current load
			// or expand finished.
			if (Actions.ACTION_CANCEL.equals(action)) {
				
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This is called when an Action Intent is passed to the Service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if (Actions.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
				// With no extra the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				// createLoadIntent() passes 0, which turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(Extras.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60
						* 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Checked after loading because a cancel arrives from the main thread while
					// loadPlaylist() runs; a cancelled load sends ERROR with CANCELLED_LOADING
					// rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// The loader or expander has been cancelled so don't
						// broadcast
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						// A null result can mean STALE, NOT_FOUND or ERROR_LOADING; the NOT_LOADED
						// broadcast carries the status name so receivers can tell these apart.
						if (playlist != null) {
							// Playlist has been loaded & cached
							if (playlist != null) {
								// Playlist has been loaded & cached succesfully
								// so broadcast it's been loaded
								Intent i = new Intent();
								i.setAction(Broadcast.Filter.PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);

								// Set the static playlist to our local loaded
								// Playlist
								currentPlaylist = playlist;
								i.putExtra(Extras.EXTRA_FILENAME, filename);
								i.putExtra(Extras.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							// Playlist has not been loaded for some reason so
							// broadcast the status here
							Intent i = new Intent();
							i.setAction(Broadcast.Filter.PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(Extras.EXTRA_STATUS, status.name());
							i.putExtra(Extras.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				} else {
					// Filename is invalid
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (Actions.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding uses whatever the last load or setCurrentPlaylist() left in the static
				// field; with none, an error is sent with neither filename nor id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {

					String playlistId = playlist.id;

					Playlist expandedPlaylist = null;

					// Get the files and track types arrays from the intent
					int filesResId = intent.getIntExtra(Extras.EXTRA_FILES_RES_ID, 0);
					// All four array ids are required; a missing one defaults to 0, which is not a
					// valid resource id, so getStringArray() would throw.
					int titlesResId = intent.getIntExtra(Extras.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Extras.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Extras.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Only an explicitly empty filename turns saving off; a null filename can
					// still request a save, and savePlaylist() then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(Extras.EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Only a cancel received before expanding starts is seen here; one that
					// arrives during expand() is caught by the isCancelled() check below.
					if (cancelled) {
						// A cancel request has been received so set status
						// to cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							// Playlist has been retrieved ok so expand it here

							Resources res = getResources();
							if (res != null) {

								// Create an expander with minimal data which
								// will be used to expand then throw away
								playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
								if (playlistExpander != null) {
									final String[] filesArray = res.getStringArray(filesResId);
									final String[] titlesArray = res.getStringArray(titlesResId);
									final String[] descriptionsArray = res.getStringArray(descriptionsResId);
									final String[] trackTypesArray = res.getStringArray(trackTypesResId);

									playlistExpander.title = playlist.title;

									playlistExpander.author = playlist.author;
									playlistExpander.description = playlist.description;
									playlistExpander.imageUrl = playlist.imageUrl;

									expandedPlaylist = playlistExpander
											.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
											.build();
								}

							}

						}
					}

					// Checked before the result, so an expand cancelled part way reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Expanding has failed because another thread has
						// cancelled it
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// Expanded playlist is non-null
							setStatus(PlaylistStatus.EXPANDED);
							// Called with the playlist as it was before expanding; currentPlaylist
							// is replaced by the expanded version only below.
							AudioService.onPlaylistExpanded(playlist);

							if (expandedPlaylist != null) {
								Intent i = new Intent();
								i.setAction(Broadcast.Filter.PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);

								// Set the static object to the expanded
								// version
								currentPlaylist = expandedPlaylist;
								i.putExtra(Extras.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							// The save runs on this worker thread after the EXPANDED broadcast, so
							// status moves on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Playlist could not be expanded
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// The playlist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (Actions.ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; savePlaylist() reports ERROR_SAVING if there
				// is none or the filename is empty.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(Extras.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				

			} else if (Actions.ACTION_CANCEL.equals(action)) {
			}

		}
	}

	/**
	 * Handle loading of the playlist.
	 * 
	 * @param filename
	 * @param maxAgeMilliSecs
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// Stored in the field before loading so a cancel from the main thread can reach it.
		playlistLoader = new PlaylistLoader();
		Playlist result = null;
		if (playlistLoader != null) {

			try {

				// Taken before the load, so the time spent loading does not count towards the
				// cache age.
				final long now = System.currentTimeMillis();
				// Load the cached playlist file
				playlistLoader.load(this, filename);

				// A cancel leaves status as the caller set it, LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null; // Saves the calling thread from having to
									// check status flags
				} else {
					final long age = now - playlistLoader.timestamp;
					// A max age of 0 or less accepts a cache of any age. Example: max age
					// 86,400,000 and a timestamp 90,000,000 ms old gives STALE; a timestamp in the
					// future, age < 0, is also stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);

						// Set the playlist status flags
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}

				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, its superclass, or a missing file would
				// be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Persist the playlist to the given file
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy() will not mark this save cancelled while
			// status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}

				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}

			} else {
				// Loader is null for some reason
				return;
			}

		} else {
			// Playlist or filename are invalid
			saved = false;
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every change is written to SharedPreferences, so getStatus() from another component sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev661033.app997082.Audio556016.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously on the calling thread before returning.
				editor.commit();
			}
		}

	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads only the stored status, so it reflects the last run even after the service has
	 * stopped; with no stored key the result is UNKNOWN. valueOf() throws if the stored name is
	 * not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev661033.app997082.Audio556016.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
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
		Intent i = new Intent(Audio556016_PlaylistManager.Actions.ACTION_LOAD, null, context, Audio556016_PlaylistManager.class);
		i.putExtra(Audio556016_PlaylistManager.Extras.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the stale check, so a cached playlist is used however old it
		// is.
		i.putExtra(Audio556016_PlaylistManager.Extras.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private void broadcastSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(Broadcast.Filter.PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(Broadcast.Filter.ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the intent is built, so callers set it before calling.
		i.putExtra(Extras.EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(Extras.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Extras.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
