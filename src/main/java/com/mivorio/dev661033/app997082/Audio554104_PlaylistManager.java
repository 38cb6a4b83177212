/*
 * Runs playlist LOAD, EXPAND and SAVE intents on the IntentService worker thread, while CANCEL is
 * acted on earlier, on the main thread in onStartCommand. A successful LOAD or EXPAND replaces the
 * static currentPlaylist. EXPAND and SAVE both read that playlist, so one of them only has work to
 * do after a LOAD or a setCurrentPlaylist call. EXPAND builds a new playlist from the current one
 * plus four string-array resources, and it can hand the result straight to savePlaylist. The
 * loader, builder and cancelled fields are shared between the two threads so that a CANCEL can
 * reach work that is already running.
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
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. Progress
 * goes into the status field, into shared preferences for getStatus(), and out as broadcasts.
 */
public class Audio554104_PlaylistManager extends IntentService {

	/**
	 * getActionPrefix returns this prefix, and every action string below is built on it.
	 */
	private final static String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.";
	
	private final static String PLAYLIST_MANAGER_ACTION_PREFERENCES = PLAYLIST_MANAGER_ACTION_PREFIX + "action.";
	static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFERENCES + "LOAD";
	static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFERENCES + "EXPAND";
	static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFERENCES + "SAVE";
	static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFERENCES + "CANCEL";

	private final static String PLAYLIST_MANAGER_EXTRA_PREFERENCES = "com.mivorio.dev661033.app997082.PlaylistManager.extra.";
	private final static String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFERENCES + "FILENAME";
	private final static String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFERENCES + "MAX_AGE_MILLISECS";
	private final static String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFERENCES + "PLAYLIST_ID";
	private final static String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFERENCES + "SAVE_AFTER_EXPANDING";
	private final static String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFERENCES + "STATUS";

	private final static String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFERENCES + "FILES_RES_ID";
	private final static String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFERENCES + "TITLES_RES_ID";
	private final static String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFERENCES + "DESCRIPTIONS_RES_ID";
	private final static String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFERENCES + "TRACK_TYPES_RES_ID";
	
	private final static String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.mivorio.dev661033.app997082.Audio554104.PlaylistManager.broadcast.";
	private final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

	/**
	 * Name of the preferences file that holds the last status, under the single key
	 * PLAYLIST_MANAGER_STATUS.
	 */
	private final static String PLAYLIST_MANAGER_STATUS_PREFS = "com.mivorio.dev661033.app997082.Audio554104.PlaylistManager";
	private final static String PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND write it on success,
	 * setCurrentPlaylist writes it from outside, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * These three are volatile because onStartCommand and onDestroy change them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio554104_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio554104_PlaylistManager() {
		super("Audio554104_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Context context = this;
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running, the loader holds the playlist being written, so it is not
		// cancelled. The save can then finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect even
	 * while onHandleIntent is busy. The CANCEL intent is still passed to super and queued, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions, reporting progress through the stored status
	 * and local broadcasts.
	 * @param intent	As delivered via {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = intent != null ? intent.getAction() : null;
		final String filename;
		final Playlist playlist;
		if (intent != null) {
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				final String filenameExtra = PLAYLIST_MANAGER_EXTRA_FILENAME;
				final String maxAgeExtra = PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS;
				updateStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(filenameExtra);
				// 86,400,000 ms is 24 hours. It applies only when the extra is absent, because
				// createLoadIntent sends 0, which turns the age check off.
				final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;
				final long maxAge = intent.getLongExtra(maxAgeExtra, DEFAULT_MAX_AGE_MILLISECONDS);
				// A missing or empty filename fails before any loader is created, so the error
				// broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// A cancel can come from the flag, the loader or a builder. loadPlaylist returns
				// null on a cancel without setting a status, so the cancelled status is set here.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent playlistloadedBroadcastIntent = new Intent();
						playlistloadedBroadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
						playlistloadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast goes out, so receivers
						// that call getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						playlistloadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						playlistloadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistloadedBroadcastIntent);
					}
				} else {
					Intent playlistNotLoadedBroadcastIntent = new Intent();
					playlistNotLoadedBroadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist last set, for example STALE or
					// NOT_FOUND, which lets receivers tell why nothing was loaded.
					playlistNotLoadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
					playlistNotLoadedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedBroadcastIntent);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				final String filesResIdExtra = PLAYLIST_MANAGER_EXTRA_FILES_RES_ID;
				final String titlesResIdExtra = PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID;
				final String descriptionsResIdExtra = PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID;
				final String trackTypesResIdExtra = PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID;
				final String saveAfterExpandingExtra = PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING;
				updateStatus(PlaylistStatus.EXPANDING);
				final String playlistId;
				// The playlist is read into a local once, so a setCurrentPlaylist call during the
				// build cannot change the source part way through.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// An absent extra gives resource id 0. The getStringArray calls below throw
				// Resources.NotFoundException for an id that does not exist, so all four extras
				// are needed.
				final int filesResId = intent.getIntExtra(filesResIdExtra, 0);
				final int titlesResId = intent.getIntExtra(titlesResIdExtra, 0);
				final int descriptionsResId = intent.getIntExtra(descriptionsResIdExtra, 0);
				final int trackTypesResId = intent.getIntExtra(trackTypesResIdExtra, 0);
				filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// For example, the flag true with filename "a.pls" saves, and the flag true with
				// "" does not. A null filename passes this check, but savePlaylist then ends in
				// ERROR_SAVING.
				final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(saveAfterExpandingExtra, false);
				if (cancelled) {
					playlist = null;
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, sourcePlaylist.id);
					return;
				}
				else {
					if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before addTracks runs, so a
							// CANCEL or onDestroy can cancel it during the build. Reusing the
							// source id and title keeps the expanded playlist under the same id.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title); // expand contents of sourcePlaylist
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = expander;
								builder.description = sourcePlaylist.description;
								builder.imageUrl = sourcePlaylist.imageUrl;
								builder.author = sourcePlaylist.author;
								builder.link = sourcePlaylist.link;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				// This is checked after build, so a cancel that came in during addTracks throws
				// away the result.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the source playlist, not the newly built one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlist != null) {
						Intent playlistexpandedBroadcastIntent = new Intent();
						playlistexpandedBroadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						playlistexpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistexpandedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistexpandedBroadcastIntent);
					}
					// The save runs on the same worker thread, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				final String filenameExtra = PLAYLIST_MANAGER_EXTRA_FILENAME;
				updateStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(filenameExtra);
				savePlaylist(playlist, filename);
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. Each case
	 * except cancel also sets a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		final boolean canLoad = loader != null;
		if (canLoad) {
			try {
				// The time is taken before the load, so however long the load takes, it does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: now is 1,000,000 and the timestamp is 900,000, so the age is 100,000.
				// That is fresh under a 86,400,000 maximum. A timestamp of 1,100,000 gives an age
				// of -100,000, which is stale. A maximum of 0 accepts any age.
				long age = now - loader.timestamp;
				// a positive maximum age marks older (or future-dated) playlists as stale
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					updateStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);

					// AudioService is told only about fresh loads.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The playlist is wrapped in a new loader stored in the shared field. A null playlist, a null
	 * or empty filename, or an IOException each leave saveSucceeded false and end in ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveSucceeded = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saveSucceeded = true;
					updateStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saveSucceeded) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Updates both private status field {@link #status} and the value in {@link SharedPreferences}.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PLAYLIST_MANAGER_STATUS, status);
	}

	/**
	 * The parameter named status is the preference key, and value is the enum whose name is
	 * stored.
	 */
	private void storeStatus(String status, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(status, value.name());
				// commit() writes synchronously, so getStatus() from another component sees the
				// value at once.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFS,  Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_MANAGER_STATUS)) {
			String playlistStatusString = sharedPreferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
		}
		return playlistStatus;
	}

	/**
	 * These checks read the last persisted status, not the live field, so they work from any
	 * component that has a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The 0L maximum age turns off the staleness check in loadPlaylist, so a playlist of any age
	 * loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio554104_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendSavedBroadcast(String filename) {
		Intent savedBroadcastIntent = new Intent();
		savedBroadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedBroadcastIntent);
	}

	/**
	 * The current status name goes into the broadcast, and each caller updates the status just
	 * before calling. The filename and id extras are only added when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcastIntent);
	}

}
