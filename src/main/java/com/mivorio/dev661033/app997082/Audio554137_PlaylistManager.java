/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. Every phase is recorded by setStatus, both in the
 * volatile status field and in private shared preferences under "STATUS", so the static getStatus
 * helpers can read it from any context. CANCEL is handled at once in onStartCommand on the main
 * thread: it sets flags and cancels the loader or expander that onHandleIntent checks after its
 * work finishes. EXPAND and SAVE act on the static currentPlaylist, so a successful LOAD or a
 * setCurrentPlaylist call must come first, otherwise they report an error.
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

public class Audio554137_PlaylistManager extends IntentService {

	/**
	 * Shared prefix of every action and broadcast name; other code can read it through
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554137.PlaylistManager.";

	/**
	 * Name of the private preferences file that holds the persisted status.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app997082.Audio554137.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast actions
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Data in parameters
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Public because the LOADED, NOT_LOADED, SAVED and ERROR broadcasts carry the file name under
	 * this key.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses 86400000.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so it is shared by every service instance and by callers of get/setCurrentPlaylist;
	 * a successful load or expand replaces it before its broadcast is sent.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; error broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and checked on the worker thread after a load or
	 * before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so that onStartCommand and onDestroy can reach the operation that is running;
	 * savePlaylist also stores its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio554137_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    public Audio554137_PlaylistManager() {
        super("Audio554137_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any intent is handled, because every broadcast helper goes through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// Cancel current operations
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
	 * Reads the persisted status and returns UNKNOWN when the preferences have no "STATUS" key.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * Runs on the main thread, so CANCEL takes effect even while intents are still queued for the
	 * worker. Every intent, CANCEL included, is still passed to super and queued, and
	 * onHandleIntent then ignores CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Make sure we get shut down
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates a <code>ACTION_LOAD</code> <code>Intent</code> to redirect to
	 * this service.
	 * 
	 * @param context
	 *            the context.
	 * @param filename
	 *            the file to load.
	 * @return the intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio554137_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only to intents that lack the extra; createLoadIntent always
				// puts 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name never reaches the loader; the error broadcast then has no
				// filename extra when the name is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Returns null for stale, missing, failed or cancelled data; the status left
					// by loadPlaylist tells these cases apart.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation from any of the three sources overrides the result, even when a
					// playlist was loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Fresh playlist found, no need to expand.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Prepare intent extras
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Launch
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Carries the status set by loadPlaylist, STALE, NOT_FOUND or
						// ERROR_LOADING. With the max age of 0 from createLoadIntent the age test
						// is skipped, so STALE cannot occur there.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Prepare intent extras
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						// Broadcast
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist left by an earlier load or expand.
				Playlist original = getCurrentPlaylist();
				if (original != null) {
					String id = original.id;
					Playlist playlist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the SAVE_AFTER_EXPANDING flag and a file name that is not
					// empty.
					boolean save = (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the original id and title, so the expanded
							// playlist replaces the current one under the same id.
							expander = new Playlist.PlaylistBuilder(original.id, original.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Preserve metadata
								expander.author = original.author;
								expander.link = original.link;
								expander.description = original.description;
								expander.imageUrl = original.imageUrl;
								// Expand
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
					// if a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion, before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(original);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, saveFileName);
						}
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
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist original = getCurrentPlaylist();
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(original, saveFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand
			}
		}
	}
	
	/**
	 * Loads the saved playlist into a new loader held in the loader field. It returns the playlist
	 * only when it is fresh; otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Make sure we can be cancelled
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				// Load the saved playlist
				loader.load(this, filename);
				// Check if we have been cancelled
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancelled load keeps the LOADING status, and onHandleIntent then turns it
					// into CANCELLED_LOADING.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: now 1000000, timestamp 400000 gives an age of 600000, so a max age of
				// 500000 marks it STALE. A negative age, with the timestamp ahead of now, is also
				// treated as stale.
				long sourceAgeMillisecs = now - loader.timestamp;
				if ((maxAgeMillisecs > 0L) && ((sourceAgeMillisecs < 0) || (sourceAgeMillisecs > maxAgeMillisecs))) {
					// We have playlist data but it is too old
					setStatus(PlaylistStatus.STALE);
				} else {
					// No need for expanding with a fresh playlist
					Playlist playlistResult = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlistResult);
					return playlistResult;
				}
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Saves through a loader that wraps the playlist. A missing playlist or file name is reported
	 * as ERROR_SAVING without touching the loader field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Make sure we can be cancelled
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field is updated first, then persisted; commit writes synchronously, so getStatus
	 * callers see the new value by the time the following broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is always attached; the file name and playlist id are attached only when
	 * they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Prepare intent extras
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Prepare intent extras
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// Broadcast
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
