/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a local broadcast. Cancel intents are caught in onStartCommand
 * on the main thread, so they take effect while another request is still running: they set the
 * cancelled flag and cancel the current loader and expander. Every step writes its status both to
 * a volatile field and to a private SharedPreferences file, so the static query methods can read
 * progress from any context. The current playlist lives in a static field that a successful load
 * or expand fills and that expand and save read, so expand and save need a prior load or a
 * setCurrentPlaylist call.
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

public class Audio554090_PlaylistManager extends IntentService {

	/**
	 * Besides prefixing actions and broadcasts, this string with its trailing dot removed names
	 * the SharedPreferences file that holds the status, so changing it moves where status is
	 * stored.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554090.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.extra.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives this service instance: a later expand or save handled by a new
	 * instance still sees the playlist an earlier load stored.
	 */
	private static Playlist currentPlaylist;

	public Audio554090_PlaylistManager() {
		super("Audio554090_PlaylistManager");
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
	 * While saving, the loader is the one writing the file (savePlaylist reuses playlistLoader),
	 * so it is left alone; the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
	 * waiting behind the running job. The cancel intent is still passed to super, so it also
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio554090_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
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
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio554090_PlaylistManager.ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio554090_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, the limit is 86,400,000 ms, which is 24 hours;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(Audio554090_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel during the load overrides the result, so CANCELLED_LOADING is
					// reported even when a playlist was read.
					if ((!cancelled)
							&& ((playlistLoader == null) || (!playlistLoader.isCancelled()))
							&& ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// Reached when loadPlaylist returned null without a cancel, so the
							// broadcast carries STALE, NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio554090_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist unexpandedPlaylist = Audio554090_PlaylistManager.getCurrentPlaylist();
				if (unexpandedPlaylist != null) {
					final String unexpandedPlaylistId = unexpandedPlaylist.id;
					// All four ids must be supplied; with the default 0, getStringArray throws
					// Resources.NotFoundException, which is not caught here.
					final int filesResId = intent.getIntExtra(Audio554090_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio554090_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio554090_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio554090_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio554090_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving can still be
					// requested; savePlaylist then rejects the null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(Audio554090_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						return;
					} else if (unexpandedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so a cancel from onStartCommand can reach the
							// builder while addTracks runs.
							playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
									unexpandedPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The builder constructor takes only id and title, so the
								// remaining header fields are copied over by hand to keep them in
								// the expanded playlist.
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
								playlistExpander.link = unexpandedPlaylist.link;
								final Playlist.PlaylistBuilder fluentPlaylistExpander = playlistExpander.addTracks(files, titles,
										descriptions, trackTypes);
								playlist = fluentPlaylistExpander.build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and gets the unexpanded
						// playlist, not the built one.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						broadcastPlaylistExpanded(playlist, filename, saveAfterExpanding);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio554090_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Setting SAVING here, before savePlaylist checks its inputs, means onDestroy
				// already leaves the loader running.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio554090_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(Audio554090_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (Audio554090_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh; otherwise it returns null and leaves STALE,
	 * NOT_FOUND or ERROR_LOADING, or LOADING unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
					final long playlistAge = now - playlistLoader.timestamp;
					// A maxAge of 0 or less accepts any age. Example: maxAge 86,400,000 and a
					// timestamp 90,000,000 ms before now gives age 90,000,000, which is over the
					// limit, so STALE; a timestamp in the future gives a negative age, also STALE.
					if ((maxAgeMilliSecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// This catch must come before the IOException one, which would otherwise take the
				// file-not-found case.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader stored in playlistLoader, so onDestroy and cancel see the
	 * one doing the write. Success gives SAVED plus a saved broadcast; invalid input or an
	 * IOException gives ERROR_SAVING plus an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so getStatus called from another component
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusPreference("STATUS", status);
	}

	private void saveStatusPreference(final String key, final PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(Audio554090_PlaylistManager.ACTION_PREFIX.substring(0,
				Audio554090_PlaylistManager.ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(Audio554090_PlaylistManager.ACTION_PREFIX.substring(0,
				Audio554090_PlaylistManager.ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return PlaylistStatus.EXPANDING == Audio554090_PlaylistManager.getStatus(context);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio554090_PlaylistManager.getStatus(context);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio554090_PlaylistManager.getStatus(context);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Max age 0 disables the staleness check, so a saved playlist is used however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent intent = new Intent(Audio554090_PlaylistManager.ACTION_LOAD, null, context, Audio554090_PlaylistManager.class);
		intent.putExtra(Audio554090_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		intent.putExtra(Audio554090_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String playlistFilename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Audio554090_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers that call getCurrentPlaylist get this playlist.
			Audio554090_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(Audio554090_PlaylistManager.EXTRA_FILENAME, playlistFilename);
			intent.putExtra(Audio554090_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String playlistFilename) {
		final Intent intent = new Intent();
		intent.setAction(Audio554090_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio554090_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audio554090_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The save runs after the broadcast on the same worker thread, so receivers see the expanded
	 * broadcast before the saved or error one.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist, final String expandedPlaylistFilename,
			final boolean saveAfterExpanding) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Audio554090_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio554090_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(Audio554090_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
			if (saveAfterExpanding) {
				savePlaylist(playlist, expandedPlaylistFilename);
			}
		}
	}

	private void broadcastPlaylistSaved(final String playlistFilename) {
		final Intent intent = new Intent();
		intent.setAction(Audio554090_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio554090_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Status is always included; load and save errors pass the filename, expand errors pass the
	 * playlist id, and null values are left out.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio554090_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio554090_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio554090_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio554090_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return Audio554090_PlaylistManager.ACTION_PREFIX;
	}
}
