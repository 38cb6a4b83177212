/*
 * Loads, expands and saves a playlist in the background through Android's IntentService, which
 * hands each queued intent to onHandleIntent on one worker thread. A LOAD reads a file through
 * Playlist.PlaylistLoader and rejects it if it is too old. An EXPAND rebuilds the current playlist
 * with tracks from string-array resources through Playlist.PlaylistBuilder, and can save the
 * result afterwards. The result of each step is kept in the static currentPlaylist and announced
 * through LocalBroadcastManager. Every step also records a PlaylistStatus, both in a field and in
 * shared preferences. A CANCEL is handled on the main thread in onStartCommand, which flags the
 * loader and expander that the worker thread is using.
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

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on a single worker thread, in arrival order.
 * Results go out as broadcasts, and the latest status is also persisted in shared preferences so
 * other components can poll it with getStatus.
 */
public class Audio554106_PlaylistManager
extends IntentService
{
    /** Action to load the playlist from a file. */
    private static final String ACTION_LOAD = "com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.action.LOAD";

    /** Action to save the playlist to a file. */
    private static final String ACTION_SAVE = "com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.action.SAVE";

    /** Action to expand the playlist to include resources. */
    private static final String ACTION_EXPAND = "com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.action.EXPAND";

    /** Action to cancel the playlist loading/expanding. */
    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.action.CANCEL";

    /** Extras set when sending intents. */
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";

    /** Extras set when sending intents. */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";

    /** Extras set when sending intents. */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";

    /** Extras set when sending intents. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extras set when sending intents. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extras set when sending intents. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extras set when sending intents. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Extras set when sending intents. */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";

    /** Extras set when sending intents. */
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";

    /** Broadcasts sent out to report progress. */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcasts sent out to report progress. Includes PlaylistManager.EXTRA_FILENAME. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcasts sent out to report progress. Includes PlaylistManager.EXTRA_PLAYLIST_ID. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcasts sent out to report progress. Includes PlaylistManager.EXTRA_FILENAME. */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcasts sent out to report error */
    private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.broadcast.ERROR";

    /** Name of the preferences file holding the status. */
    private static final String PREFS_NAME = "com.mivorio.dev661033.app997082.Audio554106.PlaylistManager";

    /**
     * Loading and saving share this field, so it holds whichever loader last ran. It is volatile
     * because onStartCommand and onDestroy read it on the main thread while the worker thread
     * replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Kept alongside the preference copy so that broadcastError and the not-loaded broadcast can
     * attach its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL in onStartCommand, and read by the LOAD and EXPAND branches after or
     * before their work.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist stays reachable through getCurrentPlaylist after the service stops
     * itself, which IntentService does once its queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio554106_PlaylistManager()
    {
        super("Audio554106_PlaylistManager");
    }

    /** Set the current playlist (package scope). */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /** Get the current playlist (package scope). */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, because every handler path sends
        // a local broadcast through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Audio554106_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
      // savePlaylist also assigns loader, so skipping this while SAVING keeps a save in progress
      // from having its loader marked CANCELLED.
      if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(expander != null && (expander.isPending() || expander.isRunning())) {
          expander.cancel();
      }
      super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier intent is still being handled on the worker thread.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) expander.cancel();
                this.stopSelf();
            }
        }

      // The CANCEL intent is still queued by the superclass, and the matching branch in
      // onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
  }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day (1000 * 60 * 60 * 24 = 86,400,000 ms). A value of 0 or
                // less turns off the age check in loadPlaylist.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null filename is left out of the error broadcast, because broadcastError adds
                // only non-null extras.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Checked after loading, so a cancel that arrived during the load replaces
                    // whatever status loadPlaylist set with CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                             Intent broadcast = new Intent();
                             broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                             broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                             broadcast.putExtra(EXTRA_FILENAME, filename);
                             broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                         Intent broadcast = new Intent();
                         broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                         // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                         // ERROR_LOADING.
                         broadcast.putExtra(EXTRA_STATUS, status.name());
                         broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once into a local, so the rest of the expand works on one
                // snapshot even though the static field is replaced further down.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing extra gives 0 here. Each of these ids has to name a string-array
                    // resource, because getStringArray throws Resources.NotFoundException for an
                    // id that has no resource.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, and if the flag is set
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    // This picks up a CANCEL that was received before the expand began.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(fileResId);
                                final String[] titles = res.getStringArray(titleResId);
                                final String[] descriptions = res.getStringArray(descResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander takes the current playlist's metadata. The
                                // resource arrays are passed separately through addTracks.
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the null result, so a cancelled build reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so
                        // receivers reading getCurrentPlaylist get the expanded version.
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfter)
                    {
                        // savePlaylist sets the status back to SAVING and then ends in SAVED or
                        // ERROR_SAVING, which overwrites EXPANDED.
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file. Each of these except cancel
     * sets its own status, and the LOAD branch sends the broadcast that follows.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    // A cancel leaves the status unchanged here, and the caller's cancellation
                    // check sets CANCELLED_LOADING.
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                else
                {
                    // A timestamp in the future gives a negative age, which also counts as stale.
                    // For example, with a maximum of 500 ms, a file stamped 1000 ms before
                    // currentTime has an age of 1000 and is rejected as STALE.
                    long fileAge = currentTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;

                    } else {
                        Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Every failure falls through to ERROR_SAVING and an error broadcast. Only a successful save
     * returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            // This is set again because the EXPAND path arrives here with its status at EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is written in two places: the field is for this instance's broadcasts, and the
     * preference is for getStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String name, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step or broadcast runs.
                editor.commit();
            }
        }
    }

    /**
     * Reports UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers reads the stored preference once, so they reflect the last status the
     * service committed, not the live field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio554106_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness test, so the file is accepted however old it
        // is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status name is attached from the field, so each caller sets the status first. Every call
     * site in this class does that.
     */
    private void broadcastError(String filename, String playlistId)
    {
         Intent broadcast = new Intent();
         broadcast.setAction(BROADCAST_ERROR);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra(EXTRA_STATUS, status.name());
         if (filename != null)
         {
             broadcast.putExtra(EXTRA_FILENAME, filename);
         }
         if (playlistId != null)
         {
             broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
         }
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Prefix shared by the actions and broadcasts of this service. */
    public static String getActionPrefix()
    {
        // This matches the prefix of the ACTION_ and BROADCAST_ constants and PREFS_NAME, but not
        // the EXTRA_ keys, which lack the Audio554106 segment.
        return "com.mivorio.dev661033.app997082.Audio554106.PlaylistManager.";
    }
}
