/*
 * Runs playlist work as a queued background service. Load intents read a playlist file and check
 * its age, expand intents build a fuller playlist from four string-array resources, and save
 * intents write the current playlist to a file. Each step records its progress in a status that is
 * kept in a volatile field and also written to private SharedPreferences, so the static helpers
 * can read it from other components. Results travel through a static current playlist and through
 * local broadcasts carrying the filename, playlist id or status name. Cancel intents act on
 * arrival, setting flags and cancelling the loader or builder that the worker thread checks
 * afterwards.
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

public class Audio554084_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread through setStatus and read on the main thread in onDestroy,
	 * hence volatile; UNKNOWN until the first intent is handled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread when a cancel intent arrives and never reset, so later load or expand
	 * intents in the same service instance report cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the latest load or save so that onDestroy and a cancel intent can reach
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	// shared with the components that start this service
	private static Playlist currentPlaylist;

	/**
	 * Every action and broadcast name is built by appending a suffix to this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app997082.Audio554084.PlaylistManager.";
	}

	public Audio554084_PlaylistManager() {
		super("Audio554084_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts reach only receivers registered in this app process; every result and
		// error intent goes through this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left untouched; the expander is cancelled whatever the
		// status.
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

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier intent is still being handled on the worker thread instead of waiting its turn.
		if (intent != null) {
			final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
		// The cancel intent is still queued; onHandleIntent ignores it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Called on the single worker thread, one intent at a time in arrival order, so a save queued
	 * after an expand sees the expanded playlist as current.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the sender gives no age; createLoadIntent
				// passes 0, which turns off the age check in loadPlaylist.
				final long fileMaxAge = intent.getLongExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loaded = loadPlaylist(filename, fileMaxAge);
					// Cancellation wins over any result: even a successfully loaded playlist is
					// dropped and reported as CANCELLED_LOADING through the error broadcast.
					if (cancelled || (loader != null && loader.isCancelled())  || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							final Intent statusIntent = new Intent();
							statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published through the static field; the broadcast
							// carries only its id, so receivers fetch it with getCurrentPlaylist.
							setCurrentPlaylist(loaded);
                            statusIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
							statusIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
							broadcastManager.sendBroadcast(statusIntent);
						}
					} else {
						// Reached when loading returned null without a cancel; the filename is
						// always set here because empty names were rejected above.
						final Intent statusIntent = new Intent();
						statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS is NOT_FOUND, STALE or ERROR_LOADING.
                        statusIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
						statusIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(statusIntent);
					}
				}
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				String playlistId = null;
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for 0, so the sender must supply all four ids.
					final int filesId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saving can still be
					// requested; savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist == null) {
						expanded = null;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before building so that a cancel arriving on the
							// main thread can stop this builder while it runs.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypeNames = res.getStringArray(trackTypesId);

								// Only the metadata is copied from the current playlist; the
								// tracks come from the four resource arrays.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expanded = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}

					// Checked after building because cancel() may have been called while addTracks
					// was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expanded != null) {
							final Intent statusIntent = new Intent();
							statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later save
							// intent writes the expanded version as well.
							setCurrentPlaylist(expanded);
                            statusIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(statusIntent);
						}

						// Saving follows the expanded broadcast, so receivers may see
						// PLAYLIST_EXPANDED followed by either PLAYLIST_SAVED or an ERROR carrying
						// ERROR_SAVING.
						if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if none has been loaded or expanded yet,
				// savePlaylist broadcasts ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
            }
		}
    }

	/*
	 * Loads the playlist file. Returns null if the file is missing, stale,
	 * unreadable or if loading was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long fileMaxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the duration of the read does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If cancelled, null is returned without changing status, and the caller decides
				// what to report. If failed, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: now 100000, file timestamp 40000 and max age 50000 give an age of
					// 60000, so the file is STALE; a timestamp later than now gives a negative
					// age, which is also STALE unless the age check is off.
					final long age = now - loader.timestamp;
					if (fileMaxAge <= 0 || (age >= 0 && age <= fileMaxAge)) {
						// Only a fresh file yields a playlist; every other branch leaves null for
						// the caller to report.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// NOT_FOUND is caught before the general IOException because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces the field while status is SAVING, so
			// onDestroy leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException from save; each
		// reports ERROR_SAVING with the filename, which may be null.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every status change is also persisted, so the static queries see it from other
		// components.
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String prefName, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// updated before any broadcast that follows.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		final String prefName = "STATUS";
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554084.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(prefName)) {
			// A missing key leaves UNKNOWN; valueOf throws IllegalArgumentException if the stored
			// text is not a constant name.
			ret = PlaylistStatus.valueOf(prefs.getString(prefName, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus saved = getStatus(context);
		return saved == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so the result reflects the last step the service reached even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus saved = getStatus(context);
		return saved == PlaylistStatus.LOADING || saved == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus saved = getStatus(context);
		return saved == PlaylistStatus.SAVING || saved == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		final Intent ret = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio554084_PlaylistManager.class);
		ret.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		ret.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return ret;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent for every failure or cancellation; the status name gives the cause, and the filename or
	 * playlist id is added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
