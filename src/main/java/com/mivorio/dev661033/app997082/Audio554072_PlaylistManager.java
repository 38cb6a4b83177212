/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the intent action to loadPlaylist, to an expansion that rebuilds the current playlist from
 * string-array resources, or to savePlaylist. Results go into a static current playlist that other
 * code reads through getCurrentPlaylist. Every status change passes through setStatus, which keeps
 * it in a field and also writes it to private SharedPreferences so the static helpers can read it
 * from any context. CANCEL is intercepted in onStartCommand on the main thread, which flags the
 * worker and cancels the active loader or builder while a job is still running.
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

public class Audio554072_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance and is shared with the static accessors; it
   * holds the last playlist that was loaded fresh or expanded.
   */
  private static Playlist currentPlaylist;

  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile; it
   * is only ever set to true, so it stays set for the life of this instance.
   */
  private volatile boolean cancelled;

  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread to cancel an expansion.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Used both for loading and, replaced by a loader wrapping the playlist, for saving, which is
   * why onDestroy checks the status before cancelling it.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private LocalBroadcastManager broadcastManager;

  /**
   * In-memory copy of the status that setStatus also persists; broadcastError reads it to fill the
   * STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns the prefix shared by the action and broadcast names in this class; the extra keys use
   * a different prefix without the Audio554072 segment.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.";
  }

  public Audio554072_PlaylistManager()
  {
    // The string names the IntentService worker thread.
    super("Audio554072_PlaylistManager");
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
    // A loader is left alone while saving, so an in-progress save is not marked cancelled when the
    // service is torn down; loads are cancelled by setting the loader state directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
    {
      Playlist.PlaylistLoader activeLoader = this.loader;
      activeLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // The builder has its own cancel method, unlike the loader, whose state field is assigned.
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread, so it can reach a job that onHandleIntent is still blocked on;
    // the CANCEL intent is still passed to super below and queued, where onHandleIntent does
    // nothing with it.
    if ((intent != null) && ("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
      {
        Playlist.PlaylistLoader activeLoader = this.loader;
        activeLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String playlist_id;

    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        // When the extra is absent the maximum age defaults to 86400000 ms, that is 24 hours;
        // createLoadIntent passes 0, which turns the staleness check off.
        String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
        long max_age_millisecs = intent.getLongExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist;

        if ((filename != null) && (!"".equals(filename)))
        {
          playlist = loadPlaylist(filename, max_age_millisecs);
          // Cancellation is checked only after loadPlaylist returns, because a CANCEL can arrive
          // on the main thread while the load is in progress; any of the three signals routes to
          // CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast_intent.addCategory("android.intent.category.DEFAULT");

                // The current playlist is replaced before the broadcast is sent, so a receiver
                // calling getCurrentPlaylist sees the new one.
                setCurrentPlaylist(playlist);

                broadcast_intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
                broadcast_intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                broadcastManager.sendBroadcast(broadcast_intent);
              }
            }
            else
            {
              Intent broadcast_intent = new Intent();
              broadcast_intent.setAction("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast_intent.addCategory("android.intent.category.DEFAULT");

              // The status here is STALE, NOT_FOUND or ERROR_LOADING.
              broadcast_intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", this.status.name());
              broadcast_intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);

              broadcastManager.sendBroadcast(broadcast_intent);
            }
          }
          else
          {
            // If the loader was cancelled without failing, loadPlaylist left the status at
            // LOADING, so it is set here.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          // A null or empty filename never reaches the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist _playlist = getCurrentPlaylist();

        if (_playlist != null)
        {
          playlist_id = _playlist.id;
          // Each resource id defaults to 0 when its extra is missing.
          int files_res_id = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", 0);
          int titles_res_id = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptions_res_id = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int track_types_res_id = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
          // For example, a non-empty filename with the flag true saves; an empty filename never
          // does; a null filename passes this test but savePlaylist then rejects it with
          // ERROR_SAVING.
          boolean save_after_expanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist expanded_playlist;

          // A CANCEL that arrived before this job started ends it here, before any resources are
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, _playlist.id);
            expanded_playlist = null;
            return;
          }
          else if (_playlist != null)
          {
            Resources res = getResources();

            if (res != null)
            {
              // A fresh builder per expansion is published to the field so a CANCEL from
              // onStartCommand can reach it while addTracks runs.
              this.expander = new Playlist.PlaylistBuilder(_playlist.id, _playlist.title);

              if (this.expander != null)
              {
                String[] files = res.getStringArray(files_res_id);
                String[] titles = res.getStringArray(titles_res_id);
                String[] descriptions = res.getStringArray(descriptions_res_id);
                String[] track_types = res.getStringArray(track_types_res_id);

                // Carry the playlist's own properties over to the expanded playlist
                this.expander.author = _playlist.author;
                this.expander.imageUrl = _playlist.imageUrl;
                this.expander.description = _playlist.description;
                this.expander.link = _playlist.link;

                // The four arrays are handed to addTracks together; the author, image, description
                // and link copied above are set on the builder before build.
                Playlist playlist = this.expander.addTracks(files, titles, descriptions, track_types).build();

                expanded_playlist = playlist;
              }
              else
              {
                expanded_playlist = null;
              }
            }
            else
            {
              expanded_playlist = null;
            }
          }
          else
          {
            expanded_playlist = null;
          }

          // A cancelled builder wins over a built result, so a playlist finished after cancel is
          // discarded rather than published.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist_id);
          }
          else if (expanded_playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is notified before the current playlist is replaced and before the
            // broadcast goes out.
            AudioService.onPlaylistExpanded(_playlist);

            if (expanded_playlist != null)
            {
              Intent broadcast_intent = new Intent();
              broadcast_intent.setAction("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast_intent.addCategory("android.intent.category.DEFAULT");

              setCurrentPlaylist(expanded_playlist);

              broadcast_intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);

              broadcastManager.sendBroadcast(broadcast_intent);
            }

            // Saving follows the EXPANDED broadcast, so the status then moves on to SAVING and
            // ends at SAVED or ERROR_SAVING.
            if (save_after_expanding)
              savePlaylist(expanded_playlist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist_id);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // CANCEL was already acted on in onStartCommand, so it and any unrecognised action end
        // here without work.
        if (!"com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.action.CANCEL".equals(action))
          return;
      }
    }
  }

  /**
   * Returns a playlist only when the load succeeds and is fresh; otherwise it returns null with
   * the status set to STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the loader was
   * cancelled. Example: max age 86400000, saved timestamp 90000000 ms before now, age 90000000
   * exceeds the limit, so STALE.
   */
  private Playlist loadPlaylist(String filename, long max_age_millisecs)
  {
    this.loader = new Playlist.PlaylistLoader();

    Playlist playlist = null;

    if (this.loader != null)
    {
      try
      {
        // The clock is read before loading so the time spent reading the file does not add to the
        // age.
        long local_now = System.currentTimeMillis();

        this.loader.load(this, filename);

        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age_millisecs = local_now - this.loader.timestamp;

          // A negative age, meaning a timestamp later than now, also counts as stale; a max age of
          // 0 or less skips the check and always accepts.
          if ((max_age_millisecs > 0L) && ((age_millisecs < 0L) || (age_millisecs > max_age_millisecs)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fail)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException fail)
      {
        fail.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Succeeds only with a non-null playlist and a non-empty filename; every other path, including
   * an IOException from the write, ends with ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);

      if (this.loader == null)
        return;
      try
      {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        broadcastSaved(filename);
        return;
      }
      catch (IOException fail)
      {
        fail.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    // Persisting each change lets getStatus report progress to callers that hold no reference to
    // this service instance.
    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(key, value.name());

        // commit writes synchronously, so the stored status is updated before the next step of the
        // job runs.
        editor.commit();
      }
    }
  }

  /**
   * Reads the last persisted status, which may come from an earlier run of the service; it is
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager", MODE_PRIVATE);

    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Passing a max age of 0 means a load started this way never reports STALE.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.action.LOAD", null, context, Audio554072_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  private void broadcastSaved(String filename)
  {
    Intent broadcast_intent = new Intent();
    broadcast_intent.setAction("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast_intent.addCategory("android.intent.category.DEFAULT");

    broadcast_intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);

    broadcastManager.sendBroadcast(broadcast_intent);
  }

  /**
   * The STATUS extra is always set from the current status, while the filename and playlist id are
   * added only when non-null, so receivers must allow them to be absent.
   */
  private void broadcastError(String filename, String playlist_id)
  {
    Intent broadcast_intent = new Intent();
    broadcast_intent.setAction("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager.broadcast.ERROR");
    broadcast_intent.addCategory("android.intent.category.DEFAULT");

    broadcast_intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast_intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);

    if (playlist_id != null)
      broadcast_intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlist_id);

    broadcastManager.sendBroadcast(broadcast_intent);
  }
}
