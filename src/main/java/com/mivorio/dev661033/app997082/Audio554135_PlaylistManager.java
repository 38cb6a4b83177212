/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field shared across the package, and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through
 * a loader and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist. Every status change goes through
 * setStatus, which also writes it to private preferences so the static helpers can read it from
 * any context. A CANCEL command is handled on the main thread in onStartCommand, which sets flags
 * and cancels the active loader or builder; the worker checks them after its long steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audio554135_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by package callers through the static accessors. LOAD and
	 * EXPAND replace it only on success, while EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	  
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and change them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only a CANCEL command sets this. Once it is set, a later LOAD or EXPAND handled by the same
	 * instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Lets package callers seed the playlist that a later EXPAND or SAVE request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio554135_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, and onCreate runs before any intent is delivered, so
		// it is set before the first broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// savePlaylist stores its writing loader in this same field, so during a save the loader
		// is left alone and only a load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because onStartCommand runs at once on the main thread, while
		// onHandleIntent requests wait behind the running one. The intent is still passed to
		// super, so it is also queued and later reaches the empty CANCEL branch.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// After stopSelf, onDestroy cancels any loader or builder that is still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Creates an IntentService.
	 */
	public Audio554135_PlaylistManager() {
		super("Audio554135_PlaylistManager");
	}

	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String defaultFile = "";
				// The one-day default applies only when the extra is absent. createLoadIntent
				// passes 0, which turns off the age check in loadPlaylist.
				final long defaultMaxAge = DateUtils.DAY_IN_MILLIS;
				final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge);
				Playlist playlist = null;
				if (filename != null && !defaultFile.equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					// handle error - no valid playlist info
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A load that finished is still discarded if a CANCEL arrived meanwhile. The
				// builder is checked as well, because CANCEL cancels both.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result carries the status loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist != null) {
					if (playlist != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.PLAYLIST_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so
						// receivers that call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						messageIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
						messageIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
				} else {
					Intent messageIntent = new Intent();
					messageIntent.setAction("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status name that loadPlaylist left, for example "STALE", so
					// receivers can tell an old file from a missing or unreadable one.
					messageIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
					messageIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(messageIntent);
				}
			} else if ("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// fetch the args
				final Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					// handle error - nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String inputPlaylistId = inputPlaylist.id;
				// Each of the four ids must name a string-array resource; they go directly to
				// getStringArray below.
				final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off here. A null filename passes this test, but
				// savePlaylist rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				// check state
				if (cancelled) {
					// handle error - operation cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// replace any previous expander
						expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
						if (expander != null) {
							// load arrays
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// setup expander
							expander.author = inputPlaylist.author;
							// The builder already starts from the input's id and title; the
							// remaining metadata is copied here so the expanded playlist keeps it.
							expander.imageUrl = inputPlaylist.imageUrl;
							expander.description = inputPlaylist.description;
							expander.link = inputPlaylist.link;
							
							// do the expansion
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}	
				// check for cancellation	
				if (expander != null && expander.isCancelled()) {
					// handle error - cancelled by user
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
					return;
				}
				// check for any issues with playlist expansion
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told with the input playlist, before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(inputPlaylist);
					// done - post event
					if (playlist != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// keep the new playlist in memory
						currentPlaylist = playlist;
						messageIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
					// savePlaylist moves the status through SAVING to SAVED or ERROR_SAVING and
					// sends its own broadcast, so a client sees PLAYLIST_EXPANDED followed by
					// PLAYLIST_SAVED or ERROR.
					if (saveAfterExpanding) {
						//save the expanded playlist
						savePlaylist(playlist, filename);
					}
				} else {
					// handle error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
			} else if ("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
				// If no playlist is held, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do - handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load succeeded and is fresh enough. Otherwise it returns
	 * null and leaves the status at STALE, ERROR_LOADING or NOT_FOUND, or still at LOADING when
	 * the loader was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started rather than from when the slow read finished.
				final long now = System.currentTimeMillis();
				loader.load(Audio554135_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check if the playlist returned has expired
					final long age = now - loader.timestamp;
					// With a maxAge of one day (86,400,000 ms) and a timestamp 90,000,000 ms
					// before now, the age exceeds maxAge and the file is STALE. A timestamp in the
					// future gives a negative age and is also stale, and a maxAge of 0 or less
					// skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// playlist expired - signal for refresh
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(Audio554135_PlaylistManager.this);
						// playlist loaded, mark as fresh
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The writing loader replaces the loader field, which is why onDestroy checks for SAVING. Any
	 * path that does not return after a successful save falls through to ERROR_SAVING, including a
	 * null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			if ((loader = new Playlist.PlaylistLoader(playlist)) == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// handle error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every change is persisted so other components can query it through getStatus without a
	 * reference to this service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously on this worker thread, so the persisted status is already up
		// to date when the broadcast that follows goes out.
		status = newStatus;
		persistStatus(PersistedKeys.STATUS, newStatus);
	}
	
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever written. The value outlives the service, so after a
	 * finished save this reports SAVED until the next change.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PersistedKeys.STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PersistedKeys.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they work from any
	 * ContextWrapper without a service instance.
	 */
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
		// A max age of 0 disables the staleness check, so a load started from this intent accepts
		// a saved playlist of any age.
		Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.action.LOAD", null, context, Audio554135_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.PLAYLIST_SAVED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(messageIntent);
	}
	
	/**
	 * The STATUS extra comes from the instance field, so callers must call setStatus first, as
	 * every call site here does. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// post error so the app can handle it
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) messageIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) messageIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * Holds the preference key under which setStatus stores the status and getStatus reads it.
	 */
	private static class PersistedKeys {
		private static final String STATUS = "STATUS";
	}

	/**
	 * @return the prefix to be used to define constants etc
	 */
	public static String getActionPrefix() {
		// The action and broadcast names above begin with this prefix, for example the prefix
		// followed by "action.LOAD", but the extra keys use a different prefix.
		return "com.mivorio.dev661033.app997082.Audio554135.PlaylistManager.";
	}
	
}
