/*
 * Runs playlist work one request at a time: LOAD reads a playlist file and checks its age, EXPAND
 * builds a new playlist from four string-array resources, SAVE writes the current playlist to a
 * file, and CANCEL stops work in progress. Each LOAD, EXPAND and SAVE updates a status that
 * setStatus keeps in a volatile field and also writes to shared preferences. Outcomes go out as
 * local broadcasts carrying the filename, playlist id or status name. The loaded or expanded
 * playlist lives in a static field that EXPAND and SAVE read, so these need an earlier successful
 * LOAD, EXPAND or setCurrentPlaylist call. The loader and expander fields are shared with
 * onStartCommand and onDestroy so those main-thread callbacks can cancel them.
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
 * Work runs one intent at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread. The status is persisted so other components can read it
 * through getStatus without binding.
 */
public class Audio554095_PlaylistManager extends IntentService {

  /**
   * Every ACTION_ constant in this class starts with this string, request and broadcast actions
   * alike, so a receiver can match any of them by prefix; the EXTRA_ keys do not share it.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.";
  }

  /**
   * Preferences file holding the status under the key "STATUS", written by persistStatus and read
   * by getStatus from any ContextWrapper in the app.
   */
  private static final String PREFS_NAME =
      "com.mivorio.dev661033.app997082.Audio554095.PlaylistManager";

  private static final String ACTION_CANCEL =
      "com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.action.CANCEL";
  private static final String ACTION_LOAD =
      "com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
      "com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
      "com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.action.SAVE";

  private static final String EXTRA_FILENAME =
      "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Holds a PlaylistStatus name; only the NOT_LOADED and ERROR broadcasts carry it.
   */
  private static final String EXTRA_STATUS =
      "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
   */
  private static final String ACTION_PLAYLIST_LOADED =
      "com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED =
      "com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED =
      "com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR =
      "com.mivorio.dev661033.app997082.Audio554095.PlaylistManager.broadcast.ERROR";
  /**
   * Resource ids of the four string arrays EXPAND reads; a missing extra comes back as 0.
   */
  private static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Set in onCreate, which runs before any onHandleIntent, so the broadcast helpers can rely on
   * it.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread. It
   * starts as UNKNOWN, but the persisted copy keeps an earlier value until the first setStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load and each save, so CANCEL and onDestroy act on whichever loader ran last.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;

  /**
   * Written by CANCEL on the main thread and read by LOAD and EXPAND on the worker thread.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives this service instance; LOAD and EXPAND replace it only on success.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public Audio554095_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio554095_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING the loader is the one savePlaylist made, and it is left unmarked; the
    // expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING && playlistLoader != null) {
      if (playlistLoader.isPending() || playlistLoader.isRunning()) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Without a start id, stopSelf asks to stop the service even when later requests are
        // waiting.
        this.stopSelf();
      }
    }
    // The CANCEL intent is queued here as well, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day in milliseconds; 0 or a negative age turns off the staleness check
        // in loadPlaylist.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation wins over the load result: even a loaded playlist is dropped and
          // CANCELLED_LOADING reported.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist == null) {
            // loadPlaylist has left STALE, NOT_FOUND or ERROR_LOADING here, ERROR_LOADING also if
            // the loader reported failure. Receivers tell these apart by the status extra.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(notLoadedIntent);
          }
          else if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a successful load replaces the shared playlist; the not-loaded and error paths
            // keep the previous one.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          // With nothing loaded there is no id to report, so the error broadcast carries status
          // only.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; with the flag set, savePlaylist then turns it away
          // and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          // Checked before any resources are read, so a CANCEL that arrived earlier skips building
          // altogether.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources r = this.getResources();
            if (r != null) {
              // Kept in the field rather than a local so CANCEL and onDestroy can call cancel()
              // while addTracks or build runs.
              playlistExpander =
                  new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (playlistExpander != null) {
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descriptions = r.getStringArray(descriptionsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = playlistExpander;
                // Shuffle and repeat modes and the metadata are carried over so the expanded
                // playlist keeps them.
                builder.author = playlist.author;
                builder.repeatMode = playlist.repeatMode;
                builder.shuffleMode = playlist.shuffleMode;
                builder.description = playlist.description;
                expandedPlaylist =
                    builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the result, so a playlist built while cancel() was
          // being called is discarded.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            // On success the order is status EXPANDED, AudioService notified, shared playlist
            // replaced, broadcast sent, then the optional save, which moves status on to SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                  expandedPlaylist.id);
              broadcaster.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself; a null shared playlist ends as ERROR_SAVING with
        // an error broadcast.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the file loads and is fresh; otherwise returns null with status
   * set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets nothing and leaves LOADING,
   * which onHandleIntent then replaces with CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(final String filename,
      final long maxAgeMillisecs) {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistLoader != null) {
      try {
        // Read before load, so the time spent loading does not count toward the age.
        long currentTime = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // Example: max age 3000, timestamp 1000, current time 5000 gives 4000 > 3000, so STALE;
          // a timestamp later than the current time gives a negative age and is also STALE.
          long timePassed = currentTime - playlistLoader.timestamp;
          if (maxAgeMillisecs > 0L
              && (timePassed < 0L || timePassed > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (!playlistLoader.isCancelled()) {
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

  /**
   * Success returns right after the SAVED broadcast; a null playlist, a null or empty filename, or
   * an IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the shared field, so while status is SAVING onDestroy leaves this loader alone.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Every change is persisted, so getStatus in other components sees it as soon as this
    // returns.
    this.persistStatus("STATUS", status);
  }

  /**
   * commit writes synchronously on the worker thread; every caller passes "STATUS" as the key.
   */
  private void persistStatus(final String key,
      final PlaylistStatus status) {
    SharedPreferences sharedPrefs =
        this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing is stored. valueOf throws for a name outside the enum, but
   * persistStatus only ever writes name() of a constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs =
        context
            .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null) {
      if (sharedPrefs.contains("STATUS")) {
        status =
            PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * These helpers read the persisted status, which keeps its last value until a later setStatus
   * replaces it.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent i =
        new Intent(ACTION_LOAD, null, context,
            Audio554095_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check, so any file that loads is treated as FRESH.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Carries the filename only; receivers take SAVED from the action itself, not from a status
   * extra.
   */
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Reads the status field, so callers set the failure status first; each caller in this class
   * does so just before calling.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
}
