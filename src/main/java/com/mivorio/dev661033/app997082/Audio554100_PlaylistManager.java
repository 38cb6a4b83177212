/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so other components can poll progress through the static
 * getStatus helpers. Each outcome is reported as a local broadcast. The last loaded or expanded
 * playlist is kept in a static field that expand and save read, so a load or setCurrentPlaylist
 * must come before them. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the loader and expander that the worker thread checks once its current call returns.
 */
package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audio554100_PlaylistManager extends IntentService {

	/**
	 * Request actions and broadcast actions share this prefix, and getActionPrefix exposes it to
	 * other classes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554100.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use their own prefix, without the Audio554100 segment, so senders and receivers
	 * must use these constants rather than ACTION_PREFIX.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Carries PlaylistStatus.name() in not-loaded and error broadcasts, so a receiver can tell why
	 * a request failed.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Package-private so receivers registered with LocalBroadcastManager in this package can
	 * filter on them.
	 */
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app997082.Audio554100.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
	 * is never cleared, so every later load or expand handled by this instance is reported as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save. onDestroy and a cancel act on whichever loader is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so it outlives the service instance. It is written by setCurrentPlaylist,
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded, and read by expand and save.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * How far the loading or expansion/save has progressed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, before any intent is handled, because every broadcast method uses it.
	 */
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	public Audio554100_PlaylistManager() {
		super("Audio554100_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel the loader if we're loading a playlist, but not if we're
		// saving it
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status is, unlike the loader above.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued for onHandleIntent, so a cancel
			// takes effect while the worker thread is still busy with an earlier request.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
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
				// Without the extra, a playlist older than one day counts as stale.
				// createLoadIntent sends 0, which accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked only after loadPlaylist returns, so a cancel that arrives mid-load
					// turns even a successful load into CANCELLED_LOADING, and lastPlaylist is
					// left unchanged.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						/**
						 * Do not broadcast that the playlist was loaded if we were
						 * cancelled
						 */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							broadcastPlaylistLoaded(filename, newPlaylist);
						}
					} else {
						/**
						 * PlaylistStatus will say why this failed
						 */
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once, so the whole expansion uses the same playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist savedPlaylist = lastPlaylist;
				if (savedPlaylist != null) {
					final String playlistId = savedPlaylist.id;
					// Missing ids default to 0, which getStringArray cannot resolve, so callers
					// must supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. If the flag is set, savePlaylist then
					// rejects the null filename and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);
						return;
					} else if (savedPlaylist != null) {
						final Resources r = this.getResources();
						if (r != null) {
							// The builder takes the id and title, then copies author, folder,
							// description and image URL from the saved playlist. Tracks come from
							// the four parallel resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(savedPlaylist.id, savedPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								playlistExpander.author = savedPlaylist.author;
								playlistExpander.folder = savedPlaylist.folder;
								playlistExpander.description = savedPlaylist.description;
								playlistExpander.imageUrl = savedPlaylist.imageUrl;
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks or build wins over a built playlist, so it is
					// reported as CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (newPlaylist != null) {
						// broadcastPlaylistExpanded makes the expanded playlist lastPlaylist, so a
						// later ACTION_SAVE writes the expanded version.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(savedPlaylist);
						if (newPlaylist != null) {
							broadcastPlaylistExpanded(newPlaylist);
						}
						// When saving follows, the status goes EXPANDED, then SAVING, then SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist savedPlaylist = lastPlaylist;
				savePlaylist(savedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, and the
	 * status records which. After a cancel the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent reading does not add to the file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with a file written two hours ago and a one-day limit, age is
					// 7,200,000 ms, which is within the limit, so the status is FRESH. A timestamp
					// in the future gives a negative age, which counts as stale unless
					// maxAgeMillisecs is 0 or less.
					final long age = now - playlistLoader.timestamp;
					/**
					 * A maxAgeMillisecs of zero means "just load the file...I don't care how
					 * old it is."
					 */
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation.
						newPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Wraps the playlist in a new loader that also becomes playlistLoader, so onDestroy sees
	 * status SAVING and lets the write finish. A null playlist, an empty filename or an
	 * IOException all fall through to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				/**
				 * We've reached the end...return
				 */
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preference in step. Each call does a synchronous disk write on the
	 * calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String name, PlaylistStatus status) {
		final SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit() writes synchronously, so getStatus called right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored value outlives the service, so
	 * this reports the last status set even after the service has stopped. valueOf throws on a
	 * name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			final String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept the file at any age, so a load started this way never
	 * ends STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio554100_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the only place a load replaces lastPlaylist, so it happens only after the
		// cancellation check passes.
		lastPlaylist = newPlaylist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		lastPlaylist = newPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when known, so receivers must treat both as
		// optional.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
