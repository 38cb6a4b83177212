/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and rejects it when it is older than the max age. An expand rebuilds the
 * current playlist with tracks from string-array resources, and a save writes the current or
 * just-expanded playlist. The static currentPlaylist is replaced only after a successful,
 * uncancelled load or expand, and expand and save both act on it, so it must first be set by a
 * load or by setCurrentPlaylist. Every status change is also written to shared preferences, so
 * other components can read progress through getStatus and its helpers.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@SuppressWarnings("unused")
public class Audio554101_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service. It is read by expand and save and replaced on a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Current loader and expander, kept so that loading or expanding can be
	// cancelled from onStartCommand() or onDestroy().
	private volatile Playlist.PlaylistLoader loader;
	@SuppressWarnings("FieldCanBeLocal")
	private volatile Playlist.PlaylistBuilder expander;
	// Status of the current load/expand/save operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, which is why it is volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Set in onCreate; every broadcast helper needs it, and local broadcasts stay inside this
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saver created in savePlaylist, so while a save runs it
		// is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager.action.CANCEL".equals(action)) {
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

	public Audio554101_PlaylistManager() {
		super("Audio554101_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager.action.LOAD".equals(action)) {
				Playlist loaded = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; createLoadIntent passes 0 instead, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && ! "".equals(filename)) {
					loaded = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel may arrive during the load, so all three flags are checked before
				// anything is published. If any is set, an ERROR broadcast with CANCELLED_LOADING
				// is sent instead of a result.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (loaded != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loaded;
						loadedIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
						broadcastManager.sendBroadcast(loadedIntent);
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						notLoadedIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot so the whole expand works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				final Playlist base = currentPlaylist;
				String targetId = null;
				if (base != null) {
					targetId = base.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
					// True only when the extra is set and the filename is not the empty string. A
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) &&
							intent.getBooleanExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (!cancelled) {
						if (base != null) {
							final Resources res = getResources();
							if (res != null) {
								// The builder takes the id and title from base; the other metadata
								// is copied onto it below.
								expander = new Playlist.PlaylistBuilder(base.id, base.title);
								if (expander != null) {
									// Each extra must name a string-array resource; the four
									// arrays are passed together to addTracks.
									final String[] filenames = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.author = base.author;
									expander.description = base.description;
									expander.link = base.link;
									expander.imageUrl = base.imageUrl;
									expanded = expander
											.addTracks(filenames, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					// Checked after build because a CANCEL from onStartCommand can call
					// expander.cancel() while the tracks are being added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, targetId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion, because
						// currentPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(base);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						expandedIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
						// The save runs after the EXPANDED broadcast, so receivers learn of the
						// expansion before they get the save result.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, targetId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, targetId);
				}
			} else if ("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel has already been processed in onStartCommand().
			}
		}
	}

	/**
	 * Returns null unless the load succeeds and is fresh; status records why. On a cancel,
	 * status keeps its earlier value.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request started, not
				// from when reading ended.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					// loader.timestamp is the save time in ms. With a max age of
					// 86400000, a file saved 25 hours ago gives an age of 90000000, which makes it
					// STALE. A timestamp in the future gives a negative age, which is also STALE.
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is built only for a fresh file; a stale file still leaves
						// null.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING
	 * with an ERROR broadcast when the input is missing or writing fails.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy leaves it alone while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field for this service and copies it to preferences so other components can read
	 * it with only a ContextWrapper.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPreference("STATUS", status);
	}

	private void putStatusPreference(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences playlistPrefs = getSharedPreferences("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager",MODE_PRIVATE);
		if (playlistPrefs != null) {
			final SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the stored status is already updated when the
				// broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. The stored string is turned back into the
	 * enum by its name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences playlistPrefs = wrapper
				.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager",MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
			status = PlaylistStatus
					.valueOf(
							playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		boolean result = false;
		final PlaylistStatus playlistStatus = getStatus(wrapper);
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Like isExpanding, this reads only the stored status, so it reflects the last value written
	 * by any instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		boolean result = false;
		final PlaylistStatus playlistStatus = getStatus(wrapper);
		if (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		boolean result = false;
		final PlaylistStatus playlistStatus = getStatus(wrapper);
		if (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status field, so callers set the failure status first. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		// Names this class as the component, so only this service receives the intent.
		final Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554101.PlaylistManager.action.LOAD", null, context, Audio554101_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so the file is loaded
		// however old it is.
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Actions and broadcasts share this prefix; extras use
	 * "com.mivorio.dev661033.app997082.PlaylistManager.extra." instead.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app997082.Audio554101.PlaylistManager.";
	}
}
