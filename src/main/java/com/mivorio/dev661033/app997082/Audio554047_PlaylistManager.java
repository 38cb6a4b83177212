/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome through LocalBroadcastManager. onHandleIntent dispatches on the intent
 * action to loadPlaylist, expandPlaylist or savePlaylist. Each step records progress through
 * setStatus, which stores it both in a field and in private shared preferences, so other
 * components can read it through the static getStatus helpers. A cancel request is handled in
 * onStartCommand on the main thread, where it flags the worker objects held in volatile fields.
 * The static currentPlaylist is the hand-off point: loading and expanding replace it, and expand
 * and save read from it.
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
 * This service loads, expands and saves playlists in a worker thread.
 * Running work may be cancelled from the user interface.
 * The current status is stored in the shared preferences and results are
 * reported through local broadcasts.
 */
public class Audio554047_PlaylistManager extends IntentService
{
    /**
     * Compile-time constant, so it already has its value when the static action strings below are
     * built through getActionPrefix.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev661033.app997082";
    private static final String PREFS_NAME = PACKAGE_NAME + ".Audio554047.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix()
    {
        return PACKAGE_NAME + ".Audio554047.PlaylistManager.";
    }

    /**
     * Every action and broadcast name begins with getActionPrefix(); receivers must register for
     * these exact strings.
     */
    private static final String ACTION_LOAD_PLAYLIST =
                    getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
                    getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
                    getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
                    getActionPrefix() + "action.CANCEL";
    static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR =
                    getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";

    // Current data
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Temp objects shared during expand or load
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * The worker and cancel requests both use these, so they are volatile: the worker thread
     * writes them and the main thread reads them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel request and never cleared in this class, so later work on this service
     * instance still sees it.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any intent reaches onHandleIntent, so the broadcast helpers can use
     * it.
     */
    private LocalBroadcastManager broadcaster;

    // Playlists are shared between PlaylistManager and AudioService
    private static Playlist currentPlaylist;

    public Audio554047_PlaylistManager()
    {
        super("Audio554047_PlaylistManager");
    }

    /**
     * Static and unsynchronized; both this service and AudioService read and replace the same
     * playlist through it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save reuses playlistLoader, so while SAVING the loader is left to finish; any other
        // status cancels a pending or running load.
        switch (status)
        {
            case SAVING:
                // Continue saving, then die
                break;
            default:
                // Stop a load that might be running
                if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                break;
        }
        // Stop an expansion that might be running
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the work it is meant to stop.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                // Interrupt anything that's running
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        Playlist playlist;
        final String action = intent.getAction();

        // Load: status goes to LOADING at once, and the outcome then becomes CANCELLED_LOADING,
        // NOT_LOADED with a status from loadPlaylist, or LOADED.
        if (ACTION_LOAD_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to a 24-hour limit; zero or a negative value turns the age
            // check off.
            final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                86400000); // 24h in milliseconds
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else
            {
                playlist = loadPlaylist(filename, maxAgeMs);
                // A cancel is checked first, so a playlist loaded just before the cancel is
                // dropped rather than reported.
                if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null)
                {
                    // Not loaded, for some reason
                    Intent broadcastIntent = new Intent();
                    // The status set by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING,
                    // goes into the broadcast so receivers can tell why nothing loaded.
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                else
                {
                    broadcastLoaded(filename, playlist);
                }
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes one reference to the shared playlist, so a replacement by another component
            // during expansion does not change what is expanded.
            final Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist != null)
            {
                final String expandedPlaylistId = originalPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING after the expansion succeeds.
                boolean shouldSave = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    playlist = null;
                }
                else
                {
                    playlist = expandPlaylist(originalPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                if (status == PlaylistStatus.CANCELLED_EXPANDING)
                {
                    // Already reported when the cancel was found
                }
                else if ((playlistExpander != null && playlistExpander.isCancelled()))
                {
                    // Covers a cancel that arrived while expandPlaylist was running.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
                else if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
                else
                {
                    // AudioService is given the original playlist, while broadcastExpanded
                    // publishes the expanded one as currentPlaylist; an optional save then runs
                    // after that broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    broadcastExpanded(playlist);
                    if (shouldSave)
                        savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Save writes whatever playlist is current now, usually the result of an earlier load
            // or expand.
            final Playlist expandedPlaylist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(expandedPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // This is handled in onStartCommand
        }
    }

    // Load or save maintain object context, so we can interrupt them
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        // Each load gets a new loader held in the field, so a cancel can reach the one that is
        // running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        try
        {
            // The clock is read before loading, so the age does not include time spent reading the
            // file.
            final long now = System.currentTimeMillis();
            final Playlist.PlaylistLoader loader = playlistLoader;
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled())
                return null;
            if (playlistLoader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // For example, with the 24-hour default a playlist stamped 25 hours earlier has an age
            // of 90000000 ms and is reported STALE; a timestamp in the future gives a negative age
            // and is STALE too.
            final long ageMs = now - loader.timestamp;
            if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs))
            {
                // Too old
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            else
            {
                // Only a fresh playlist is built and passed to AudioService; currentPlaylist is
                // replaced later, in broadcastLoaded.
                Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        }
        catch (FileNotFoundException fnfe)
        {
            // PLAYLIST_NOT_FOUND
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            // PLAYLIST_ERROR_LOADING
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null playlist, null filename and empty filename all skip the save and fall through to
        // the ERROR_SAVING report at the end.
        if (null != playlist && null != filename && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save uses the same field as a load, so onDestroy and cancel requests can find
            // it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached on rejected input and after an IOException; only a successful save returns
        // earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept in both the field and the preferences so other components can read it
     * through getStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        // Private preferences under one file name shared by setStatus and getStatus, holding the
        // status as its enum name.
        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call made right after setStatus returns
        // already sees the new value.
        editor.commit();
    }

    /**
     * Reads the status from preferences, not from a running service instance; UNKNOWN is returned
     * when nothing has been stored yet, and valueOf throws if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load request aimed at this service with the age check disabled, so a playlist of
     * any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
            Audio554047_PlaylistManager.ACTION_LOAD_PLAYLIST, null,
            context, Audio554047_PlaylistManager.class);
        intent.putExtra(Audio554047_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio554047_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0); // Ignore age
        return intent;
    }

    // Build the expanded playlist from the given string array resources
    private Playlist expandPlaylist(Playlist playlist,
        int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
        if (playlist == null)
            return null;
        Resources resources = getResources();
        if (resources == null)
            return null;
        // Only the id, title and the four metadata fields copied below come from the original; its
        // tracks are not copied.
        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        if (playlistExpander == null)
            return null;

        // Each array is read from the resource id passed in the intent; the extras default to 0,
        // which is not a valid resource id.
        final String[] files = resources.getStringArray(filesResId);
        final String[] titles =resources.getStringArray(titlesResId);
        final String[] descriptions =resources.getStringArray(descriptionsResId);
        final String[] trackTypes =resources.getStringArray(trackTypesResId);

        Playlist.PlaylistBuilder expander = playlistExpander;
        expander.description = playlist.description;
        expander.link = playlist.link;
        expander.author = playlist.author;
        expander.imageUrl = playlist.imageUrl;
        // The four arrays are passed to the builder together, one entry per track.
        return expander
            .addTracks(files, titles, descriptions, trackTypes)
            .build();
    }

    private void broadcastLoaded(String filename, Playlist playlist)
    {
        // Create a new Intent to send to registered broadcast receivers
        Intent intent = new Intent();
        // Action defines the broadcast message
        intent.setAction(ACTION_PLAYLIST_LOADED);
        // Adds a filter category to limit broadcast to Activities
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null)
        {
            // A successful load replaces the shared playlist before any receiver hears about it; a
            // null playlist sends nothing.
            currentPlaylist = playlist;
            // Add the filename and playlist id to the Intent
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename)
    {
        // Create a new Intent to send to registered broadcast receivers
        Intent intent = new Intent();
        // Action defines the broadcast message
        intent.setAction(ACTION_PLAYLIST_SAVED);
        // Adds a filter category to limit broadcast to Activities
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the filename to the Intent
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        // Create a new Intent to send to registered broadcast receivers
        Intent intent = new Intent();
        // Action defines the broadcast message
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        // Adds a filter category to limit broadcast to Activities
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (playlist != null)
        {
            currentPlaylist = playlist;
            // Add the playlist id to the Intent
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Create a new Intent to send to registered broadcast receivers
        Intent intent = new Intent();
        // Action defines the broadcast message
        intent.setAction(ACTION_ERROR);
        // Adds a filter category to limit broadcast to Activities
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name goes with every error, so one ERROR action covers load, expand,
        // save and cancel failures.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        // Add the filename and playlist id to the Intent when known
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
   }
}
