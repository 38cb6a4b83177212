/*
 * Runs queued playlist jobs one at a time on the background worker thread of an IntentService:
 * loading from a file, expanding from string-array resources, and saving to a file. Each job
 * records its progress with setStatus, which also stores the status in SharedPreferences so that
 * getStatus and the is* helpers can read it from any context. The playlist that was loaded or
 * expanded is kept in a static field, and save jobs read it from there. Results go out as local
 * broadcasts that carry the filename, the playlist id or the status name. ACTION_CANCEL is handled
 * at once on the main thread, and the running job checks for it when its step finishes.
 */
package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("ALL")
public class Audio554128_PlaylistManager extends IntentService {

	private static final String ActionPrefix = "com.mivorio.dev661033.app997082.Audio554128.PlaylistManager.";
	private static final String ExtraPrefix = "com.mivorio.dev661033.app997082.PlaylistManager.";
	private static final String PreferencesName = "com.mivorio.dev661033.app997082.Audio554128.PlaylistManager";
	public static final String ACTION_LOAD = ActionPrefix + "action.LOAD";
	public static final String ACTION_EXPAND = ActionPrefix + "action.EXPAND";
	public static final String ACTION_SAVE = ActionPrefix + "action.SAVE";
	public static final String ACTION_CANCEL = ActionPrefix + "action.CANCEL";
	public static final String PLAYLIST_LOADED = ActionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = ActionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED = ActionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_BROADCAST = ActionPrefix + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = ExtraPrefix + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = ExtraPrefix + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = ExtraPrefix + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = ExtraPrefix + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = ExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = ExtraPrefix + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = ExtraPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = ExtraPrefix + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = ExtraPrefix + "extra.STATUS";
	/**
	 * Set in onCreate, so no broadcast can be sent before the service has been created.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread in order to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives each service instance and can be read by other classes through
	 * getCurrentPlaylist; the next load, expand or save job uses it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio554128_PlaylistManager() {
		super("Audio554128_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, so it is left running; an
		// expander is cancelled in every case.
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
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent because this runs at once on
			// the main thread, while the worker may still be busy with an earlier job; the flags
			// set here are what that job checks when it finishes.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued by super, but onHandleIntent has no branch for it, so
		// it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a cached file older than one day counts as stale;
				// createLoadIntent sends 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// still reads the file but reports CANCELLED_LOADING rather than a result.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							final Intent broadcastIntent;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// A null playlist can mean STALE, NOT_FOUND, ERROR_LOADING or a plain
							// LOADING, so receivers tell these cases apart by the status name.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is copied here so that the rest of this job uses one playlist
				// even if another call replaces the current one.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// Hang on to ID for later use
					final String playlistId = sourcePlaylist.id;
					// A missing extra gives 0, which is not a valid resource id, so callers must
					// supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save after expanding; a null filename does
					// not, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								playlist = expander.addTracks(files, // track files from resources
										titles, // track titles
										descriptions, // track descriptions
										trackTypes).build(); // track types
							}
						}
					}
					// Cancelled while within the expander?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							// The current playlist is replaced before the broadcast so that
							// receivers calling getCurrentPlaylist get the expanded playlist.
							Audio554128_PlaylistManager.setCurrentPlaylist(playlist);
							Intent broadcastIntent;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded or expanded yet, the current playlist is null, and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent;
		// Send broadcast
		broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is always sent, while the filename and playlist id are added only when they are
	 * known, so receivers must allow for either one being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent;
		// Send broadcast
		broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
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

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		final Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast is sent, so listeners that look up the current playlist see
		// this one.
		Audio554128_PlaylistManager.setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio554128_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the file loaded without cancellation or failure and is fresh
	 * enough; in every other case it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long requestTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Only use the result if the loader was neither cancelled nor interrupted
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with requestTime 10000 and a file timestamp of 4000, age is
					// 6000; with a max age of 5000 this gives STALE and a null result. A negative
					// age, meaning a timestamp in the future, also counts as stale.
					final long age = requestTime - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Reuse playlist from disk
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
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
		return result;
	}

	/**
	 * Wraps the playlist in a fresh loader and writes it to the file; it broadcasts PLAYLIST_SAVED
	 * on success and an error broadcast with ERROR_SAVING on bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		boolean result = true;
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
		} else {
			return;
		}
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every change is also written out so getStatus callers see it after this service stops.
		saveStatusPreference("STATUS", newStatus);
	}

	/**
	 * commit writes synchronously, so the new status is in storage before setStatus returns and
	 * the job goes on.
	 */
	private void saveStatusPreference(String pref, PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(pref, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise it returns the last status
	 * written by any instance of the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result;
		result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				final String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING.equals(Audio554128_PlaylistManager.getStatus(context));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio554128_PlaylistManager.getStatus(context);
		return (PlaylistStatus.LOADING.equals(status) ||
				PlaylistStatus.EXPANDING.equals(status));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio554128_PlaylistManager.getStatus(context);
		return (PlaylistStatus.SAVING.equals(status) ||
				PlaylistStatus.EXPANDING.equals(status));
	}

	/**
	 * A max age of 0 turns the staleness check off, so a cached file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent result = new Intent(Audio554128_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio554128_PlaylistManager.class);
		result.putExtra(Audio554128_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio554128_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public static String getActionPrefix() { return ActionPrefix; }

}
