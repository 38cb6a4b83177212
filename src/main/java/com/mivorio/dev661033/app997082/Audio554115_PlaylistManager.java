/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by
 * intents whose actions are the shared prefix plus "action.LOAD", "action.EXPAND", "action.SAVE"
 * or "action.CANCEL". Each step records a status both in a volatile field and in private shared
 * preferences, so other components can query progress through the static status helpers, and each
 * outcome is announced by a local broadcast carrying the filename, playlist id or status. The
 * current playlist lives in a static field: expand and save read it, and a successful load or
 * expand replaces it. Cancel is handled on the main thread by flagging the running loader or
 * builder and stopping the service.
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

public class Audio554115_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate; every broadcast helper sends through it, so none of them can run
     * before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager mBroadcastManager;
    /**
     * Kept in step with the preference copy by setStatus; broadcastError reads its name, so an
     * error broadcast reports whatever status was set just before it.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Written by a CANCEL on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing in this class resets it, so it stays set for the life of this
	 * service instance.
	 */
	private volatile boolean mCancelled;
    /**
     * Replaced at the start of each load or save, and reached from onStartCommand and onDestroy to
     * set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader mPlaylistFile;
    /**
     * Holds the builder of the current expand so a cancel or destroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder mExpander;
    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read it without any intent
     * extra, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist mPlaylist;

    // Preference key holding the last status
    private static final String STATUS = "STATUS";

    /**
     * Filename extra used by LOAD, SAVE and the save after an expand, and echoed in broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT through the local broadcast manager.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app997082.Audio554115.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app997082.Audio554115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app997082.Audio554115.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app997082.Audio554115.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app997082.Audio554115.PlaylistManager.broadcast.ERROR";

    public Audio554115_PlaylistManager() {
        // The name passed to the superclass names the worker thread that runs onHandleIntent.
        super("Audio554115_PlaylistManager");
    }

	/**
	 * Callers set this before sending EXPAND or SAVE, since both act on this playlist rather than
	 * on one carried in the intent.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		mPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return mPlaylist;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged only when the status is not SAVING, so destroying the service
        // mid-save leaves the write alone while a pending or running load is asked to stop.
        if (mStatus != PlaylistStatus.SAVING && mPlaylistFile != null && (mPlaylistFile.isPending() || mPlaylistFile.isRunning())) {
            // Asks the file to stop if this service is destroyed during a load or save
            mPlaylistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            // Asks the expander to stop if this service is destroyed during an expand
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// CANCEL is caught here, on the main thread, because onHandleIntent handles queued intents
    	// one at a time and would only see it after the current work ended; the intent still goes
    	// to super and so reaches onHandleIntent too.
    	if (intent != null) {
		    if ((Audio554115_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			    mCancelled = true;
			    if (mPlaylistFile != null) {
				    // Asks the file to stop a running load or save
			    	mPlaylistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }
			    if (mExpander != null) {
				    // Asks the expander to stop a running expand
			    	mExpander.cancel();
			    }
			    stopSelf();
		    }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOAD defaults the maximum age to 86400000 ms, one day; createLoadIntent passes 0, which
        // loadPlaylist treats as no age limit.
        if ((Audio554115_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(Audio554115_PlaylistManager.EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // A null or empty filename fails before any loader is made, so the error broadcast
            // carries ERROR_LOADING and, for the empty string, the filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any cancel seen after loading wins over the result: status becomes
                // CANCELLED_LOADING and an error broadcast goes out even if a playlist came back.
                if (mCancelled || (mPlaylistFile != null && mPlaylistFile.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast announcement that the playlist was loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio554115_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so
							// receivers calling getCurrentPlaylist see the new one.
							Audio554115_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(Audio554115_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio554115_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast announcement that the playlist load failed
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio554115_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(Audio554115_PlaylistManager.EXTRA_STATUS, mStatus.name());
                        broadcastIntent.putExtra(Audio554115_PlaylistManager.EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(broadcastIntent);                    }
                }
            }

        } else if ((Audio554115_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = mPlaylist;
            if (playlist == null) {
                // If we didn't have an incoming playlist, nothing we can do.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // Resource ids of four string arrays holding files, titles, descriptions and track
            // types; each reads as 0 when its extra is absent.
            int filesResId = intent.getIntExtra(Audio554115_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Audio554115_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Audio554115_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Audio554115_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFilename = intent.getStringExtra(Audio554115_PlaylistManager.EXTRA_FILENAME);
            // Saving requires the flag extra and a filename other than the empty string; a null
            // filename passes this test and is then rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(saveFilename) && intent.getBooleanExtra(
                            Audio554115_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            // mCancelled is checked once before building; a cancel that arrives during the build
            // shows up through the builder's own flag further down.
            if (mCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The builder reuses the source playlist's id and title, so the expanded
                    // playlist keeps the same id.
                    mExpander = new Playlist.PlaylistBuilder(playlist.id,
                            playlist.title);
                    if (mExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the source playlist's author, description,
                        // link and image.
                        mExpander.author = playlist.author;
                        mExpander.description = playlist.description;
                        mExpander.link = playlist.link;
                        mExpander.imageUrl = playlist.imageUrl;
                        // The four arrays go to addTracks in this order, and build() yields the
                        // expanded playlist.
                        expandedPlaylist = mExpander.addTracks(files,
                                titles,
                                descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during the build reports CANCELLED_EXPANDING even if build returned a
            // playlist, and the current playlist is then left unchanged.
            if (mExpander != null && mExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // Broadcast announcement that the playlist was expanded
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio554115_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Setting the expanded playlist as current means a later SAVE writes the
						// expanded version.
						Audio554115_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(Audio554115_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on the same worker thread after the EXPANDED broadcast, so
                    // receivers see EXPANDED first and then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if ((Audio554115_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
            // savePlaylist sets SAVING again and does all the argument checks itself.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = mPlaylist;
            savePlaylist(playlist, intent.getStringExtra(Audio554115_PlaylistManager.EXTRA_FILENAME));
        } else if ((Audio554115_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
        	//This does nothing here but the call to stopSelf is meaningful when coming through
            //onStartCommand
        }
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or failure and the file is
     * young enough; otherwise it returns null, and the status tells why: ERROR_LOADING for a
     * failure or IOException, NOT_FOUND for FileNotFoundException, STALE for too old, and LOADING
     * unchanged for a plain cancel. FileNotFoundException must be caught before IOException
     * because it is a subclass.
     */
    private Playlist loadPlaylist(final String filename,
                                     final long maxAgeMillisecs) {
        Playlist playlist = null;
        mPlaylistFile = new Playlist.PlaylistLoader();
        if (mPlaylistFile != null) {
            try {
                // Taken before the load starts, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                mPlaylistFile.load(this, filename);
                if (mPlaylistFile.isCancelled() || mPlaylistFile.hasFailed()) {
                    if (mPlaylistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    //Playlist playlist remains null
                } else {
                    long age = now - mPlaylistFile.timestamp;
                    // With a 86400000 ms limit, a timestamp 3600000 ms before now gives age
                    // 3600000 and is FRESH, while age 90000000 is STALE; a limit of 0 or less
                    // skips the check, and a timestamp later than now counts as stale when a limit
                    // applies.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = mPlaylistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on this worker thread before the playlist is
                        // returned.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        //Playlist playlist remains null
                    }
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
     * A null playlist or a null or empty filename gives ERROR_SAVING with an error broadcast;
     * otherwise the playlist is wrapped in a new loader and saved, then SAVED or, on IOException,
     * ERROR_SAVING is broadcast. Storing the loader in mPlaylistFile lets a CANCEL set its state
     * as well.
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
       if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
    	   setStatus(PlaylistStatus.ERROR_SAVING);
    	   broadcastError(saveFilename, null);
       } else {
    	   setStatus(PlaylistStatus.SAVING);
           mPlaylistFile = new Playlist.PlaylistLoader(playlist);
           if (mPlaylistFile != null) {
               try {
                   mPlaylistFile.save(this, saveFilename);
                   setStatus(PlaylistStatus.SAVED);
                   broadcastSaved(saveFilename);
               } catch (IOException e) {
                   e.printStackTrace();
                   setStatus(PlaylistStatus.ERROR_SAVING);
                   broadcastError(saveFilename, null);
               }
               
           }
       }
    }

    /**
     * Each status change goes to both the field and the preferences, so getStatus in other
     * components sees the same value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(Audio554115_PlaylistManager.getActionPrefix(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is saved
                // before any following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the field, so any component with a context can call
     * it; UNKNOWN is returned when no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(Audio554115_PlaylistManager.getActionPrefix(), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service with a maximum age of 0, which disables the
     * staleness check so the file loads whatever its age.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
      	Intent intent =
    	        new Intent(Audio554115_PlaylistManager.getActionPrefix() + "action.LOAD", null,
    	                   packageContext,
    	                   Audio554115_PlaylistManager.class);
    	if (intent != null) {
    	    intent.putExtra(Audio554115_PlaylistManager.EXTRA_FILENAME, filename);
    	    intent.putExtra(Audio554115_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	}
    	return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio554115_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio554115_PlaylistManager.EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status comes from mStatus; filename and playlist id are added only when non-null, so
     * receivers must allow either to be absent.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio554115_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio554115_PlaylistManager.EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(Audio554115_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio554115_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

	/**
	 * The same prefix builds every action string and names the preference file holding the status.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app997082.Audio554115.PlaylistManager.";
	}
}
