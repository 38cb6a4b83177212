/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a cached playlist
 * file and accepts it only if it is young enough, an EXPAND intent rebuilds the current playlist
 * with tracks taken from four string-array resources and can then save it, and a SAVE intent
 * writes the current playlist to a file. The static current playlist links these steps, since LOAD
 * sets it, EXPAND reads and replaces it, and SAVE reads it, so EXPAND or SAVE only has something
 * to work on after a successful LOAD or a setCurrentPlaylist call. Each step records its progress
 * through setStatus, which keeps the status in a field and in shared preferences for the static
 * query methods, and ends in a local broadcast of success or error. Cancellation arrives through
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or builder
 * while the worker may still be running.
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

/**
 * Loads, expands and saves the playlist in response to intents.
 * Includes reading from the cached playlist file, expanding the playlist with the track resources and saving it.
 * Sends local broadcasts so the UI can show progress and display the final playlist.
 * The current status is also kept in shared preferences.
 */
public class Audio554130_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, and every broadcast goes through it, so the broadcasts stay within this app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these and the main thread reads them in
	 * onStartCommand and onDestroy to cancel them; savePlaylist also reuses the loader field for
	 * writing.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent, and nothing shown clears it, so any later LOAD or EXPAND handled by
	 * this same instance is also reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * stored by reference, kept in memory as part of this app process.
	 */
	private static Playlist currentPlaylist;
	
	public Audio554130_PlaylistManager() {
		super("Audio554130_PlaylistManager");
	}
	
	/**
	 * Lets other classes hand in a playlist that EXPAND and SAVE will then use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so it is left alone and the
		// write can finish, while a load in progress is marked cancelled.
		boolean notSaving = status != PlaylistStatus.SAVING;
		if (notSaving && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because this runs on the main thread at once, while the worker may
			// still be busy with an earlier intent that checks these cancel flags.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// The intent is still passed to super below and queued, where onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives the one-day default, while zero or less, as createLoadIntent
			// sends, accepts a file of any age.
			long acceptableAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// A null or empty name fails at once with ERROR_LOADING, before any loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// get playlist
			Playlist playlist = loadPlaylist(filename, acceptableAgeMillis);

			// cancelled while loading
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				// Checked after the load returns, so a cancel during the read ends as
				// CANCELLED_LOADING even if the file was read; a builder left cancelled by an
				// earlier EXPAND also leads here.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// broadcast an appropriate message
			if (playlist == null) {
				// playlist load failure or not found
				Intent broadcastIntent = new Intent();
				// Reached when loadPlaylist returned nothing; the status it set, such as STALE,
				// NOT_FOUND or ERROR_LOADING, goes with the broadcast so receivers can tell why.
				broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				// playlist loaded OK
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BC_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the one that EXPAND and SAVE use next.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} // end if playlist OK
			} // end if playlist loaded OK
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist, expandedPlaylist = null;
			// Without a current playlist EXPAND fails at once, and the error broadcast carries
			// neither filename nor id.
			playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so the later error broadcasts name the playlist that was being expanded.
			String originalPlaylistId = playlist.id;

			// resource ids of the track arrays
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			// save the expanded playlist afterwards if requested
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null one leaves the flag as requested, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

			// A cancel that arrived before expansion started stops here, before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The builder is stored in the field before its work starts, so a CANCEL in
					// onStartCommand can reach it.
					this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (playlistExpander != null) {
						// A missing extra leaves an id at 0, for which getStringArray throws
						// Resources.NotFoundException.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// Metadata is copied from the current playlist so that only the track list
						// changes.
						playlistExpander.title = playlist.title;
						playlistExpander.author = playlist.author;
						playlistExpander.description = playlist.description;
						playlistExpander.imageUrl = playlist.imageUrl;

						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// cancelled?
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// A cancel during addTracks or build wins over any result they produced.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}

			// success
			if (expandedPlaylist != null) {
				// The audio service is told about the playlist held before expansion, and only
				// then is currentPlaylist replaced by the expanded one.
				setStatus(PlaylistStatus.EXPANDED);

				// notify the audio service
				AudioService.onPlaylistExpanded(playlist);

				// broadcast an appropriate message
				if (expandedPlaylist != null) {
					// playlist expanded OK
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving runs after the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// see onStartCommand()
		}
	}

	/**
	 * read playlist from cache file
	 */
	private Playlist loadPlaylist(String filename, long acceptableAgeMillis) {
		Playlist playlist = null;

		// Kept in the field so onStartCommand or onDestroy can mark it cancelled while load runs
		// on this thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the age below is measured from the start of
				// the load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// cancelled or load failure
					playlist = null;
					// A cancelled load leaves the status at LOADING, and onHandleIntent then
					// reports it as cancelled.
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: with the default limit of 86,400,000 ms, a file stamped 7,200,000
					// ms before now is FRESH, one stamped 90,000,000 ms before is STALE, and a
					// stamp later than now gives a negative age, which is STALE unless the limit
					// is zero or less.
					long age = now - playlistLoader.timestamp;
					if (acceptableAgeMillis <= 0 || (age >= 0 && age <= acceptableAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh file yields a playlist for the audio service and the
						// caller; a stale one never calls getPlaylist, so null is returned.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException exception) {
				// FileNotFoundException must be caught before IOException, its superclass, or this
				// catch would never be reached and the code would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field, which onDestroy checks against the SAVING status so the
			// write is not cancelled.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the error steps below for the failure paths only.
				return;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Persisted so getStatus can report progress to other components.
		saveStatusPreference("STATUS", newStatus);
	}

	private void saveStatusPreference(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so getStatus called right after sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * shared preference
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// With no stored value the result is UNKNOWN; otherwise the stored name is turned back
		// into the enum.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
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

	/**
	 * create an intent for loading playlist - can't request max age
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 means loadPlaylist applies no age limit, so any cached file that loads is
		// accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio554130_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BC_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Receivers always get the status name, and the filename and playlist id only when known.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager";

	/**
	 * Action and broadcast names begin with this prefix, while the extra keys do not share it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.action.CANCEL";

	private static final String BC_PLAYLIST_LOADED = "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BC_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BC_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BC_PLAYLIST_SAVED = "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BC_ERROR = "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

}
