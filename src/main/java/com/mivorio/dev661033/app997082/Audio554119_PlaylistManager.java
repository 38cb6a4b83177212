/*
 * An IntentService that loads, expands and saves one Playlist on its worker thread and reports
 * each outcome as a local broadcast whose action starts with getActionPrefix(). The playlist
 * produced by LOAD or EXPAND is kept in the static sharedPlaylist, which EXPAND and SAVE read, so
 * EXPAND needs an earlier LOAD or setCurrentPlaylist. Every step records its status in a field and
 * in SharedPreferences, so other components can poll it through getStatus and the is* helpers.
 * CANCEL is caught in onStartCommand on the main thread. There it sets a flag and cancels the live
 * loader or builder while onHandleIntent may still be busy.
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

public class Audio554119_PlaylistManager extends IntentService {
  /**
   * The same prefix is used for request actions (action.LOAD, action.EXPAND, action.SAVE,
   * action.CANCEL) and for reply broadcasts (broadcast.*).
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev661033.app997082.Audio554119.PlaylistManager.";
  }

  /**
   * The playlist is static, so it is shared by every instance of the service and survives between
   * requests until LOAD or EXPAND replaces it.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return sharedPlaylist;
  }

  public Audio554119_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio554119_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses this manager, and it is set before any intent reaches
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader holds the playlist being written, so it is left running. The
    // builder is cancelled in any status.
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
      // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
      // waiting behind the request that is running.
      final String MY_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
      if (MY_ACTION_CANCEL.equals(intent.getAction())) {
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
    // The CANCEL intent is queued as well and reaches onHandleIntent, which does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
        // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when the extra
        // is missing.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS",
            24 * 60 * 60 * 1000);

        // A null or empty filename sets ERROR_LOADING before any load. broadcastError leaves out a
        // null filename.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked after the load returns, so a cancel that arrives mid-load wins even if a
        // playlist was read.
        if (cancelled || (loader != null && loader.isCancelled())
            || expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent replyIntent = new Intent();
            replyIntent.setAction(getActionPrefix()
                + "broadcast.PLAYLIST_LOADED");
            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // sharedPlaylist is set before the broadcast, so a receiver calling getCurrentPlaylist
            // sees the new playlist.
            sharedPlaylist = playlist;
            replyIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
            replyIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(replyIntent);
          }
        } else {
          Intent replyIntent = new Intent();
          replyIntent.setAction(getActionPrefix()
              + "broadcast.PLAYLIST_NOT_LOADED");
          replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
          replyIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
          replyIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(replyIntent);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        // EXPAND rebuilds sharedPlaylist with tracks from resource arrays, keeping its id, title
        // and other metadata.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = sharedPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;

        Playlist expanded = null;
        // Each resource id is 0 when its extra is missing.
        int filesId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            0);
        int typesId = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null filename passes this test, so the flag is read. savePlaylist then rejects the
        // null name with ERROR_SAVING. An empty filename leaves the flag false.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              false);
        }
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else {
          Resources resources = getResources();
          if (resources != null) {
            // The builder is stored in a field so onStartCommand and onDestroy can cancel it while
            // addTracks runs. The four arrays are passed as parallel lists.
            expander = new Playlist.PlaylistBuilder(playlist.id,
                playlist.title);
            if (expander != null) {
              String[] fileNames = resources.getStringArray(filesId);
              String[] titles = resources.getStringArray(titlesId);
              String[] descriptions = resources.getStringArray(descriptionsId);
              String[] types = resources.getStringArray(typesId);
              expander.author = playlist.author;
              expander.description = playlist.description;
              expander.imageUrl = playlist.imageUrl;
              expander.link = playlist.link;
              expanded = expander.addTracks(fileNames, titles, descriptions, types).build();
            }
          }
        }
        
        // The cancel check comes first, so a builder cancelled during build reports
        // CANCELLED_EXPANDING even when build returned a playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (expanded != null) {
            Intent replyIntent = new Intent();
            replyIntent.setAction(getActionPrefix()
                + "broadcast.PLAYLIST_EXPANDED");
            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces sharedPlaylist. An optional save then follows, so
            // PLAYLIST_SAVED or an error arrives after PLAYLIST_EXPANDED.
            sharedPlaylist = expanded;
            replyIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            broadcastManager.sendBroadcast(replyIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(expanded, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        // SAVE writes whatever sharedPlaylist holds. savePlaylist sets SAVING again and handles a
        // null playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        final String extraFilename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
        savePlaylist(sharedPlaylist, extraFilename);
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns the playlist only when it is fresh. Otherwise it returns null and leaves the reason in
   * status. The age is the time now minus loader.timestamp.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;

    // The loader is kept in a field so the main thread can mark it cancelled mid-load.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so the load's own duration does not add to the age.
        long timeNowMillis = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          // A cancelled load leaves the status unchanged.
          return null;
        }

        long intervalSinceModified = timeNowMillis - loader.timestamp;
        // A maxAgeMillis of 0 or less turns the age check off, as createLoadIntent does. With one
        // day (86,400,000 ms) and a timestamp 90,000,000 ms old, the result is STALE. A timestamp
        // in the future gives a negative interval, which is also STALE.
        if (maxAgeMillis <= 0
            || (intervalSinceModified >= 0 && intervalSinceModified <= maxAgeMillis)) {
          Playlist playlist = loader.getPlaylist(this);
          result = playlist;
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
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
   * Succeeds only with a non-null playlist and a non-empty filename. Any other input, or an
   * IOException from save, ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, final String filename) {
    boolean ok = false;
    if (playlist != null && filename != null) {
      if (!"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist being saved. onDestroy leaves it alone while
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
          try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            ok = true;
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    if (!ok) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field feeds broadcastError in this instance. The stored copy serves getStatus in other
   * components.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // commit writes synchronously, so getStatus in other components sees the new state at once.
    // The stored value outlives the process.
    storeStatus(STATUS_KEY, newStatus);
  }

  private void storeStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences prefs =
        getSharedPreferences("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored. Otherwise it returns the last status written
   * by any instance, even one from an earlier process.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    String statusName = result.name();
    SharedPreferences pm =
        context.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554119.PlaylistManager", Context.MODE_PRIVATE);
    if (pm != null) {
      if (pm.contains(STATUS_KEY)) {
        statusName = pm.getString(STATUS_KEY, statusName);
        result = PlaylistStatus.valueOf(statusName);
      }
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read the stored status and compare it, so they show the state of the last
   * request written, not just of requests that are running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename) {
    final String MY_ACTION_LOAD = getActionPrefix() + "action.LOAD";
    Intent intent = new Intent(MY_ACTION_LOAD, null, context, Audio554119_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 means this load skips the staleness check and accepts a file of any age.
    intent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void broadcastSaved(final String filename) {
    Intent replyIntent = new Intent();
    replyIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    replyIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(replyIntent);
  }

  /**
   * The STATUS extra comes from the status field, so callers set the status before calling this. A
   * null filename or playlist id is left out of the intent.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent replyIntent = new Intent();
    replyIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
    replyIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      replyIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      replyIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(replyIntent);
  }

  private LocalBroadcastManager broadcastManager;
  /**
   * loader, expander, status and cancelled are volatile because the worker thread writes them
   * while onStartCommand and onDestroy read or write them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  private static final String STATUS_KEY = "STATUS";
  private static Playlist sharedPlaylist;

}
