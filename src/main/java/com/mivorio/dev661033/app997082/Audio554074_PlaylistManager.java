/*
 * Runs as an IntentService that loads, expands and saves one playlist on its worker thread, and
 * reports each outcome through local broadcasts. ACTION_CANCEL is caught in onStartCommand on the
 * main thread, which sets a flag and cancels the running loader or builder, while onHandleIntent
 * dispatches LOAD, EXPAND and SAVE one at a time. The playlist that was loaded or expanded is kept
 * in the static currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD or
 * setCurrentPlaylist left there. Every step goes through setStatus, which updates the volatile
 * field and the shared preferences, and the broadcasts copy that field, so the status must be set
 * before broadcasting.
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

public class Audio554074_PlaylistManager extends IntentService
{
    static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554074.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own prefix, separate from the one for actions and broadcasts, so receivers
     * must read them with these constants.
     */
    static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Preferences file where setStatus stores the enum name under PREF_STATUS so that getStatus
     * can read it from any Context.
     */
    static final String PREFERENCES_NAME = "com.mivorio.dev661033.app997082.Audio554074.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so a playlist loaded by one service instance is still there for the next, since an
     * IntentService stops itself when its queue empties.
     */
    private static Playlist currentPlaylist;
    /**
     * Also replaced by savePlaylist with a loader that wraps the playlist being saved, so during a
     * save this refers to the writer.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Never reset, so once a cancel arrives, every later LOAD or EXPAND handled by this instance
     * reports as cancelled.
     */
    private volatile boolean cancelled = false;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio554074_PlaylistManager()
    {
        super("Audio554074_PlaylistManager");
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
        // The loader is left alone while SAVING because it is then writing the file, but a pending
        // or running expansion is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // builder while the worker is still busy with them. The intent still goes to super and
        // later reaches onHandleIntent, where it does nothing.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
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
                setStatus(PlaylistStatus.LOADING);
                Playlist result = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24*60*60*1000 = 86,400,000 ms, one day.
                // createLoadIntent sends 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // A null or empty name never reaches the loader and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) result = loadPlaylist(filename,  maxAge);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after the load finishes, so a cancel that arrives mid-load discards even
                // a playlist that loaded, and currentPlaylist keeps its old value.
                if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (result != null)
                {
                    if (result != null)
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only here, on a fresh and uncancelled load.
                        currentPlaylist = result;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Read once into a local so that a setCurrentPlaylist from another thread cannot
                // swap the playlist mid-expansion.
                Playlist p = currentPlaylist;
                if (p != null)
                {
                    final String oldId = p.id;
                    // Callers must supply all four IDs. 0 is never a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException, and nothing here
                    // catches it.
                    final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set, but savePlaylist then
                    // rejects it and broadcasts ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    else if (p != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            // The builder starts from the old id and title, and the metadata is
                            // copied below, so the expanded playlist keeps the id receivers
                            // already know.
                            playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
                            if (playlistExpander != null)
                            {
                                String[] files = r.getStringArray(filesID);
                                String[] titles = r.getStringArray(titlesID);
                                String[] descriptions = r.getStringArray(descriptionsID);
                                String[] trackTypes = r.getStringArray(trackTypesID);
                                playlistExpander.folder = p.folder;
                                playlistExpander.author = p.author;
                                playlistExpander.imageUrl = p.imageUrl;
                                playlistExpander.description = p.description;
                                result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Tested after build, so a cancel during the build throws away the result and
                    // broadcasts the old id.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    }
                    else if (result != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given p, the playlist as it was before expansion, and
                        // currentPlaylist only takes the result afterwards.
                        AudioService.onPlaylistExpanded(p);

                        if (result != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                        // first, then either PLAYLIST_SAVED or ERROR, as the status moves
                        // EXPANDED, SAVING, then SAVED.
                        if (save) savePlaylist(result, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at that moment. If it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and is fresh
     * enough, and sets the status that says why otherwise. A cancelled load returns null and
     * leaves the status at LOADING, so the caller's cancel check decides what is broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before the load starts, so the age is measured against the time of the
                // request.
                long now = System.currentTimeMillis();
                playlistLoader.load(Audio554074_PlaylistManager.this, filename);
                // A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
                {
                    long age = now - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 25 hours old give an age of
                    // 90,000,000, so the status is STALE and null is returned. A timestamp in the
                    // future gives a negative age and is also stale. A maxAge of 0 or less accepts
                    // any age.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistLoader.getPlaylist(Audio554074_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // first for a missing file to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * On success it broadcasts and returns early. Every other path, whether a null playlist, a
     * null or empty name or an IOException, falls through to the single ERROR_SAVING report at the
     * end.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null && ! "".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(Audio554074_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preferences write, so a broadcast sent right after reflects it,
     * and getStatus in another component sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatus(PREF_STATUS, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored value, not the instance field, so it works when no service is running and
     * reports the last status written, for example SAVED long after the save ended.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(PREF_STATUS)))
        {
            // valueOf throws IllegalArgumentException for a name outside the enum. Stored values
            // come from name(), so they convert back.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio554074_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void broadcastSaved(final String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends the current status field, so callers set the status first. Filename and id are added
     * only when they are not null.
     */
    private void broadcastError(final String filename, final String id)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(i);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
