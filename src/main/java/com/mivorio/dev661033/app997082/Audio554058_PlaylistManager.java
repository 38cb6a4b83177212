/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent branches on the action: LOAD
 * reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist
 * from string-array resources using the current playlist as template, and SAVE writes the current
 * playlist. The static currentPlaylist holds the result of a load or expand and is what later
 * EXPAND and SAVE requests read, so a successful load or setCurrentPlaylist must come first. Every
 * status change is committed to shared preferences, so other components can read it through
 * getStatus. CANCEL is handled on the main thread in onStartCommand, which flags whichever loader
 * or builder is active.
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

public class Audio554058_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; it is written on the worker thread and
	 * read through the static accessors from other components.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; playlistFile holds the loader for either a load or
	 * a save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio554058_PlaylistManager() {
		super("Audio554058_PlaylistManager");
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
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// The loader is only marked cancelled when status is not SAVING, because savePlaylist
		// reuses this field for the loader that writes the file.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	    super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	final String action = intent.getAction();

	        // CANCEL is acted on here rather than in onHandleIntent, since intents there wait in a
	        // queue behind the job that is already running and would arrive too late.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (playlistFile != null) {
	    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		stopSelf();
	        }
	    }
	    // The intent is still queued; when a CANCEL reaches onHandleIntent it matches no branch
	    // and does nothing.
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

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
			// createLoadIntent passes 0, which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked only after loadPlaylist returns, and any of the three
			// sources counts, so a cancel that comes during the load still wins over a returned
			// playlist.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(MSG_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success; a failed or stale load leaves
					// the previous playlist in place.
					currentPlaylist = newPlaylist;
			        broadcast.putExtra(EXTRA_FILENAME, filename);
			        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(MSG_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status here tells STALE, NOT_FOUND and ERROR_LOADING apart.
			        broadcast.putExtra(EXTRA_STATUS, status.name());
			        broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read once into a local so a concurrent setCurrentPlaylist cannot change the template
			// partway through the expansion.
			final Playlist templatePlaylist = currentPlaylist;
			if (templatePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String templatePlaylistId = templatePlaylist.id;

			// Each resource id defaults to 0, which is never a valid id, so the caller must supply
			// all four for getStringArray to find them.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename forces no save. A null filename with the flag set still leaves
			// saving on, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist newPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylist.id);
				return;
			} else {
				if (templatePlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder is stored in the field so that onStartCommand and onDestroy
						// can cancel it while addTracks is running.
						expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							builder.author = templatePlaylist.author;
							builder.imageUrl = templatePlaylist.imageUrl;
							builder.description = templatePlaylist.description;
							builder.link = templatePlaylist.link;
							newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// Checked after build returns, so a cancel during addTracks is reported as
			// CANCELLED_EXPANDING even if a playlist was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylistId);
			} else {
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the template playlist, and this happens before
					// currentPlaylist is swapped for the new one.
					AudioService.onPlaylistExpanded(templatePlaylist);

					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(MSG_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
				        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// The save runs after the EXPANDED broadcast, and it moves the stored status
					// on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not stay as
					// the last status.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templatePlaylistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// If nothing has been loaded or expanded this is null, and savePlaylist then reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
	
			savePlaylist(playlist, filename);
		}
	}
	
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null,
	 * and the status it leaves tells the cause apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// On cancel the status is left as LOADING and null is returned; a loader error
				// sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: a timestamp 1,000 ms before now with the one-day default gives an
					// age of 1,000, inside 0..86,400,000, so the result is FRESH. A timestamp in
					// the future gives a negative age, which counts as STALE unless maxAgeMillis
					// is 0 or less.
					long filePlaylistAge = now - playlistFile.timestamp;
					if (maxAgeMillis <= 0 || (filePlaylistAge >= 0 && filePlaylistAge <= maxAgeMillis)) {
						// Playlist file can be loaded
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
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
	

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to the
		// error report below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces any loader left from an earlier load; onDestroy
			// recognises it through the SAVING status.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached both when the inputs are rejected and when save throws, because only the success
		// path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The "STATUS" key is the same one getStatus reads, so the in-memory and stored status
		// stay equal.
		writeStatus("STATUS", status);
	}
	
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name; a missing key gives UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	

	/**
	 * These checks read the stored status rather than the instance field, so they work from
	 * components that hold no reference to the service.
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
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio554058_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
		
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(MSG_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(MSG_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes into every error, so a receiver can tell failures and
        // cancellations of load, expand and save apart; filename and playlist id are added only
        // when they are known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * The extra keys use a prefix different from ACTION_PREFIX, so they do not start with the
	 * string returned by getActionPrefix.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every action and broadcast name below starts with this prefix, which getActionPrefix exposes
	 * to callers.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554058.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app997082.Audio554058.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app997082.Audio554058.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app997082.Audio554058.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app997082.Audio554058.PlaylistManager.action.CANCEL";

	private static final String MSG_PLAYLIST_LOADED = "com.mivorio.dev661033.app997082.Audio554058.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String MSG_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app997082.Audio554058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String MSG_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app997082.Audio554058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String MSG_PLAYLIST_SAVED = "com.mivorio.dev661033.app997082.Audio554058.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String MSG_ERROR = "com.mivorio.dev661033.app997082.Audio554058.PlaylistManager.broadcast.ERROR";
	
	/**
	 * This is the name of the preferences file shared by writeStatus and getStatus.
	 */
	private static final String SHARED_PREFERENCES_KEY = "com.mivorio.dev661033.app997082.Audio554058.PlaylistManager";
}
