/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist from string-array resources, and saves a playlist to a file, reporting each
 * outcome through local broadcasts. The playlist being worked on sits in a static field shared by
 * all calls, so an expand or save acts on whatever the last load, expand or setCurrentPlaylist
 * left there. Every step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, and the static query methods read the stored copy from any context. Cancel
 * requests arrive through onStartCommand on the main thread, which sets a flag and marks the
 * active loader or builder so the worker sees it once its call returns.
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

public class Audio554109_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by static callers; set after a successful load or expand and
	 * read by expand and save, so an EXPAND or SAVE sent before any playlist is set finds null.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Set by a CANCEL action; the load and expand paths check it only after their long-running
	 * work returns.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Obtained in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager = null;

	public Audio554109_PlaylistManager() {
		super("Audio554109_PlaylistManager");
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

	@Override
	public void onDestroy() {
		// During a save the loader field holds the loader doing the write, so it is left alone; in
		// any other state a running or pending load is marked cancelled before the service goes
		// away.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader or
		// builder while onHandleIntent is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_CANCEL).equals(action)) {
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
		// Passing every intent to super queues it for onHandleIntent, CANCEL included, where it
		// lands in the empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressWarnings("ResourceType")
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load the playlist
			if ((ACTION_LOAD).equals(action)) {
				// Set first so that getStatus in other components reports LOADING while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename is reported as ERROR_LOADING at once, without creating
				// a loader.
				if (filename != null && !("").equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Any of the three cancellation signals turns the result into CANCELLED_LOADING,
				// even when a playlist was produced; that playlist is then dropped and
				// currentPlaylist keeps its old value.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so
						// receivers that call getCurrentPlaylist see the new one.
						Audio554109_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

					}
				} else {
					// Status here is STALE, NOT_FOUND or ERROR_LOADING; receivers tell these apart by
					// EXTRA_STATUS.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			// Expand the loaded playlist
			else if ((ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field, so a setCurrentPlaylist call made during
				// expansion does not change the source used here.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String sourcePlaylistId = "";
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				sourcePlaylistId = sourcePlaylist.id;
				// A missing extra yields 0, which is never a valid resource id, so getStringArray
				// below throws Resources.NotFoundException unless all four ids are supplied.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Needs the flag and a filename that is not empty; a null filename passes this
				// test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !("").equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					final Resources r = getResources();
					if (r != null) {
						// Carries id, title and the other metadata of sourcePlaylist into the expanded
						// playlist.
						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
						if (playlistExpander != null) {
							final String[] files = r.getStringArray(filesResourceId);
							final String[] titles = r.getStringArray(titlesResourceId);
							final String[] descriptions = r.getStringArray(descriptionsResourceId);
							final String[] trackTypes = r.getStringArray(trackTypesResourceId);
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.link = sourcePlaylist.link;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel through the builder wins over a finished result: status becomes
				// CANCELLED_EXPANDING and the built playlist is discarded.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives sourcePlaylist, the playlist before expansion; currentPlaylist becomes expandedPlaylist only
					// below.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio554109_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs on the same worker thread after the EXPANDED broadcast, so the
					// status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			// Save the playlist to a file
			else if ((ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
				savePlaylist(playlist, filename);
			}
			// Cancel loading or expanding
			// Handled in onStartCommand(Intent, int, int) instead: while
			// onHandleIntent runs, the service thread is busy, so a cancel
			// request would not be handled here until it had finished
			else if ((ACTION_CANCEL).equals(action)) {
			}
		}
	}

	/**
	 * Creates a fresh loader in the shared field so the cancel paths can reach it during the load.
	 * It returns a playlist only when the load neither failed nor was cancelled and the file
	 * passes the age check; otherwise it returns null and leaves a status explaining why. A
	 * cancelled load does not change the status, which stays LOADING.
	 */
	private Playlist loadPlaylist(final String file, final long maxAgeMillisecs) {
		Playlist ret = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from before the load, so time spent reading does not count.
				// Example: timestamp 1,000 and start 86,402,000 give age 86,401,000, which exceeds
				// the default of 86,400,000, so the result is STALE. A timestamp in the future
				// gives a negative age and also counts as stale.
				final long loadStartMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, file);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					ret = null;

				} else {
					// A playlist older than maxAgeMillisecs is stale; a
					// non-positive maximum disables the check
					final long age = loadStartMillisecs - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}
			} catch (final FileNotFoundException fileNotFoundExc) {
				ret = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				ret = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Wraps the playlist in a new loader and writes it. A null playlist or a null or empty
	 * filename goes straight to ERROR_SAVING. An IOException also ends there, because only the
	 * success path returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field; onDestroy sees the SAVING status and does not cancel
			// this write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves this instance, and the stored copy outlives the service and is what the
	 * static query methods read.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// Writes synchronously on the worker thread, so the new value is in storage by the
				// time setStatus returns and the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			final String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(statusName);
		}
		return ret;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A maximum age of 0 turns the staleness check off, so a load started with this intent never
	 * reports STALE.
	 */
	static android.content.Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio554109_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS carries the current status, so each caller sets the status before calling;
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554109.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554109.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extras use a separate prefix without the Audio554109 segment, so extra keys never match the
	 * action strings built from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Key inside the PREFS_NAME preferences file that holds the name of the last status set.
	 */
	private static final String KEY_STATUS = "STATUS";
}
