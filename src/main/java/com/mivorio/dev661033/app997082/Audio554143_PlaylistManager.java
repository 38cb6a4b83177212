/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * while cancel requests are caught on the main thread in onStartCommand so they can stop work
 * already in progress. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, where the static getStatus helpers read it, and announces its result with a
 * LocalBroadcastManager broadcast. A successful load or expand replaces the static current
 * playlist, which a later save or expand reads. The volatile loader, expander and cancelled fields
 * carry cancellation between the two threads.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio554143_PlaylistManager extends IntentService
{
    /**
     * Every action and every broadcast action starts with this prefix, since BROADCAST_PREFIX is
     * built from it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554143.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String SHARED_PREF_NAME = "com.mivorio.dev661033.app997082.Audio554143.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Read from load and save requests, and put on the loaded, not-loaded and saved broadcasts and
     * on error broadcasts when a filename is known.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in an int before widening to
     * long. It applies only when a load intent has no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so it outlives the service instance and other components can reach it through
     * getCurrentPlaylist; load and expand replace it, and save and expand read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The same value is persisted by setStatus; the static query methods read the persisted copy,
     * not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or, after savePlaylist, the loader doing the save, which
     * is why onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent or a broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio554143_PlaylistManager()
    {
        super("Audio554143_PlaylistManager");
    }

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
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is stopped unless the playlist is currently being saved.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            // While saving, loader is the save loader from savePlaylist, so the status check keeps
            // a save in progress from being marked cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may still be busy with an earlier
            // intent on the worker thread, so cancelling here is what lets running work see the
            // flags.
            if (ACTION_CANCEL.equals(action))
            {
                actionCancel();
                stopSelf();
            }
        }
        // IntentService queues the intent for onHandleIntent; a cancel intent is still queued and
        // is then ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so getStatus reports LOADING briefly even
                // for a request that then fails.
                actionStartLoad();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the one-day default applies; createLoadIntent always
                // puts 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel may arrive during loading, so the result is checked afterwards. If
                    // it did, the playlist is dropped and not made current, even when loadPlaylist
                    // already set FRESH and told AudioService.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            actionFinishLoad(filename, playlist);
                        }
                        else
                        {
                            // EXTRA_STATUS carries what loadPlaylist left behind: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastNotLoaded(filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A null or empty filename ends the request here without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                actionSave(intent);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                actionStartExpand();
                actionExpand(intent);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is already handled in onStartCommand.
            }
        }
    }

    private void actionStartLoad()
    {
        setStatus(PlaylistStatus.LOADING);
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled and is fresh enough; otherwise
     * null, with the reason left in status. A cancelled load that did not fail returns null and
     * leaves status LOADING for the caller's cancellation check to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from when the request started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age = now - loader.timestamp;
                    // A maxAge of 0 or less accepts any age. For example, with maxAge 86,400,000 a
                    // playlist saved 90,000,000 ms earlier gives age 90,000,000 and is STALE; a
                    // timestamp later than now gives a negative age and is STALE too.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void actionFinishLoad(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast is sent so a receiver calling getCurrentPlaylist gets this
            // playlist.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void actionStartExpand()
    {
        setStatus(PlaylistStatus.EXPANDING);
    }

    private void actionExpand(Intent intent)
    {
        Playlist newPlaylist = null;
        // Read once into a local so the rest of the method works on one playlist even if the
        // static field is replaced meanwhile.
        final Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
            final String playlistId = playlist.id;
            // Each of the four extras must name a string-array resource; an absent one reads as 0,
            // which is not a valid resource ID.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, and savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled)
            {
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
            }
            else if (playlist != null)
            {
                final Resources res = getResources();
                if (res != null)
                {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null)
                    {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.link = playlist.link;
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel from onStartCommand can land while the builder runs, so the built playlist
            // is discarded if the expander was cancelled.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (newPlaylist != null)
                {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving comes after the expanded broadcast; savePlaylist moves status on from
                // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                if (save)
                {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }

    }

    /**
     * Saves whatever playlist is current when the request is handled; with no current playlist or
     * no filename the result is ERROR_SAVING.
     */
    private void actionSave(Intent intent)
    {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        actionSave(filename, currentPlaylist);
    }

    private void actionSave(String filename, Playlist playlist)
    {
        // Set even for invalid input, so the status passes through SAVING before savePlaylist
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(playlist, filename);
    }

    /**
     * Called on the main thread; the volatile fields make these writes visible to the worker
     * thread, which checks them after loading and building.
     */
    private void actionCancel()
    {
        cancelled = true;
        if (loader != null)
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
            expander.cancel();
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces any load loader in the shared field, so a cancel during the
            // save reaches it through actionCancel.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds this instance's broadcasts. The preference lets other components read the
     * state through getStatus even when the service is not running.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    private void putStatusPref(String keyName, PlaylistStatus prefValue)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(keyName, prefValue.name());
                // commit writes the preference before returning, so the stored status is in place
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        final SharedPreferences sharedPreferences = ctx.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
        {
            // Stored values come from name(), so valueOf maps them back; a stored string that
            // matches no constant would make valueOf throw IllegalArgumentException.
            return PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * These checks use the persisted status, so they answer even when no service instance is
     * running.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio554143_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age limit of 0 makes loadPlaylist accept the file however old it is, so a load
        // started this way never ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastNotLoaded(String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Filename and playlist ID are optional extras, so receivers must handle either being absent;
     * EXTRA_STATUS is always present and tells which step failed.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcast = new Intent();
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

    /**
     * Lets other components build or match this service's action and broadcast strings, which all
     * begin with this prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }
}
