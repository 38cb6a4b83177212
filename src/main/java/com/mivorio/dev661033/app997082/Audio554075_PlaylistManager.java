/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Callers send an action intent, and createLoadIntent builds a load
 * request. onHandleIntent dispatches on the action to loadPlaylist or savePlaylist. Each step sets
 * a status that is kept in a field and also persisted to shared preferences, so other components
 * can poll it through getStatus and the is... helpers. A loaded or expanded playlist is held in
 * the static currentPlaylist, which EXPAND builds on and SAVE writes out. Cancel requests are
 * caught in onStartCommand before they reach the queue.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * This service loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class Audio554075_PlaylistManager extends IntentService {
  
  // Intent Actions
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  /**
   * These are sent through the local broadcast manager, so only receivers registered in this app's
   * process get them.
   */
  public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

  // Intent Action Params keys
  public static final String PARAM_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
  public static final String PARAM_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
  public static final String PARAM_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
  public static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Staleness limit in milliseconds. When the extra is absent, a load uses 86400000, which is one
   * day; zero or a negative value turns the age check off.
   */
  public static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Intent result broadcasts and keys
  public static final String RESULT_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Carries the PlaylistStatus name as a string, not the enum itself.
   */
  public static final String RESULT_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";

  /**
   * Static, so the playlist outlives each service instance. Successful LOAD and EXPAND replace it,
   * EXPAND and SAVE read it, and other package classes use the accessors.
   */
  private static Playlist currentPlaylist;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Once set, it stays true for this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader of the latest load or save, so cancellation and onDestroy can reach it from
   * another thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio554075_PlaylistManager() {
    super("Audio554075_PlaylistManager");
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

    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

  }

  /**
   * While status is SAVING, the loader field holds the saving loader, so it is left running rather
   * than marked cancelled.
   */
  @Override
  public void onDestroy() {
    // Cancel the loader if possible
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    // Cancel the expander if possible
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread, while onHandleIntent takes queued intents one at a
    // time on the worker. Handling CANCEL here therefore takes effect at once instead of after the
    // work queued ahead of it.
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // Cancel the loader if possible
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Cancel the expander if possible
        if (expander != null)
          expander.cancel();

        // stopSelf() without a start id stops the service even with intents still queued, which
        // leads to onDestroy.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by super; its branch in onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // broadcastError reads the status field for RESULT_STATUS, so every error path sets status
        // before broadcasting.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent
            .getStringExtra(PARAM_FILENAME);
        long maxAgeMilliSecs = intent
            .getLongExtra(
                PARAM_MAX_AGE_MILLISECS,
                86400000);
        // A missing or empty filename fails at once with ERROR_LOADING. When the filename was
        // null, the error broadcast carries no filename extra.
        if (filename == null || filename.equals("")) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist tmpPlaylist = loadPlaylist(filename,
            maxAgeMilliSecs);
        // Both the service flag and the loader and expander flags are checked, since a cancel can
        // arrive while the load runs. The expander check also sees a cancel left by an earlier
        // expand in this instance.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null result covers STALE, NOT_FOUND and ERROR_LOADING, which a loader error also
        // sets. RESULT_STATUS tells receivers which case it was.
        if (tmpPlaylist == null) {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          notLoadedIntent
              .addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(RESULT_STATUS, status.name());
          notLoadedIntent.putExtra(
              PARAM_FILENAME,
              filename);
          broadcastManager
              .sendBroadcast(notLoadedIntent);
          return;
        }

        if (tmpPlaylist != null) {

          Intent loadedIntent = new Intent();
          loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Only a successful load replaces currentPlaylist, so a stale, missing or failed load
          // keeps the previous playlist.
          currentPlaylist = tmpPlaylist;
          loadedIntent.putExtra(PARAM_FILENAME,
              filename);
          loadedIntent.putExtra(
              RESULT_PLAYLIST_ID,
              currentPlaylist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }

      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist tmpPlaylist = null;
        // EXPAND builds on currentPlaylist, so a load or setCurrentPlaylist must come first;
        // otherwise it fails with ERROR_EXPANDING and the broadcast has no filename or id.
        Playlist mainPlaylist = getCurrentPlaylist();

        if (mainPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // The id is captured up front so the cancel and error broadcasts below can name the
        // playlist.
        String tmpPlaylistId = mainPlaylist.id;

        // The four resource ids name string arrays passed to addTracks in this order. A missing
        // extra gives id 0.
        int filesResId = intent.getIntExtra(
            PARAM_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(
            PARAM_TITLES_RES_ID, 0);
        int descResId = intent.getIntExtra(
            PARAM_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(
            PARAM_TRACK_TYPES_RES_ID, 0);
        String filename = intent
            .getStringExtra(PARAM_FILENAME);
        // Only an explicit empty string disables saving. A null filename with the flag set still
        // reaches savePlaylist, which then reports ERROR_SAVING.
        boolean shouldSave = !"".equals(filename)
            && intent
            .getBooleanExtra(
                PARAM_SAVE_AFTER_EXPANDING,
                false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, mainPlaylist.id);
          return;
        } else {
          Resources res = getResources();
          if (res != null && mainPlaylist != null) {

            // The builder is stored in the field before addTracks runs, so a cancel from the main
            // thread can reach it. It copies id, title, description, image URL, author and link
            // from the current playlist.
            expander = new Playlist.PlaylistBuilder(
                mainPlaylist.id,
                mainPlaylist.title);
            if (expander != null) {
              String[] aUrls = res
                  .getStringArray(filesResId);
              String[] aTitles = res
                  .getStringArray(titlesResId);
              String[] aDesc = res
                  .getStringArray(descResId);
              String[] aTrackTypes = res
                  .getStringArray(trackTypesResId);
              expander.description = mainPlaylist.description;
              expander.imageUrl = mainPlaylist.imageUrl;

              expander.author = mainPlaylist.author;
              expander.link = mainPlaylist.link;
              tmpPlaylist = expander.addTracks(aUrls,
                  aTitles, aDesc,
                  aTrackTypes).build();

            }
          }
        }

        // The cancel test comes before the null test, so a cancelled build reports
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if (expander != null && expander
            .isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,
              tmpPlaylistId);
          return;
        }

        if (tmpPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,
              tmpPlaylistId);
        } else {
          setStatus(PlaylistStatus.EXPANDED);
          // Receives mainPlaylist, the playlist as it was before this expansion; currentPlaylist
          // switches to the built one below.
          AudioService.onPlaylistExpanded(mainPlaylist);

          if (tmpPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent
                .setAction(ACTION_PLAYLIST_EXPANDED);
            expandedIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = tmpPlaylist;
            expandedIntent
                .putExtra(
                    RESULT_PLAYLIST_ID,
                    currentPlaylist.id);
            broadcastManager
                .sendBroadcast(expandedIntent);
          }

          // Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
          // PLAYLIST_SAVED or the save error.
          if (shouldSave) {

            savePlaylist(tmpPlaylist, filename);

          }
        }

      }

      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds. With no playlist, or a null or empty filename,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        String filename = intent
            .getStringExtra(PARAM_FILENAME);

        savePlaylist(
            Audio554075_PlaylistManager.getCurrentPlaylist(),
            filename);

      }

      else if (ACTION_CANCEL.equals(action)) {
        // Already done by onStartCommand
      }

    }
  }

  /**
   * Handle action Load in the provided background thread with the provided
   * parameters.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    // A playlist is returned only when the loader finished without cancel or failure and the file
    // is within the age limit. Every other outcome returns null.
    Playlist tmpPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
      try {
        // The time is read before loading, so the time spent loading does not add to the file's
        // age.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        // On cancel, null is returned and status stays LOADING; a loader error sets ERROR_LOADING.
        if (!(loader.isCancelled() || loader.hasFailed())) {

          long createdAgeMilliSeconds = currentTime - loader.timestamp;

          // Example with a limit of 86400000: a timestamp 90000000 ms before currentTime gives
          // that age, which is over the limit, so the result is STALE. A timestamp after
          // currentTime gives a negative age, which is also STALE.
          if (maxAgeMilliSecs > 0
              && (createdAgeMilliSeconds < 0 || createdAgeMilliSeconds > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);

          } else {
            tmpPlaylist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(tmpPlaylist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {

        // This catch must precede the IOException catch, since FileNotFoundException is its
        // subclass; it gives a missing file its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    return tmpPlaylist;

  }

  /**
   * Handle action save in the provided background thread with the provided
   * parameters.
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
    // Success returns early after SAVED. Any missing input or IOException falls through to
    // ERROR_SAVING and an error broadcast.
    if (playlistToSave != null && filename != null && !filename.equals("")) {
      setStatus(PlaylistStatus.SAVING);

      // The loader field now wraps the playlist being saved, which is why onDestroy skips
      // cancelling it while SAVING.
      loader = new Playlist.PlaylistLoader(
          playlistToSave);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);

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

  /**
   * Update the shared status fields
   *
   * @param status to set
   */
  private void setStatus(PlaylistStatus status) {
    // Kept both in the field and in preferences, so other components can read the state through
    // getStatus.
    this.status = status;
    saveStatus("STATUS", status);
  }

  /**
   * commit writes synchronously. setStatus is only reached from the worker-thread paths, so the
   * main thread never waits on it.
   */
  private void saveStatus(String key,
                          PlaylistStatus status) {
    SharedPreferences sharedPref = getSharedPreferences(
        "com.mivorio.dev661033.app997082.Audio554075.PlaylistManager",
        Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref
          .edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
   * through valueOf.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPref = context.getSharedPreferences(
        "com.mivorio.dev661033.app997082.Audio554075.PlaylistManager",
        Context.MODE_PRIVATE);
    String strStatus = PlaylistStatus.UNKNOWN.name();

    if (sharedPref != null && sharedPref.contains("STATUS")) {
      strStatus = sharedPref.getString("STATUS",
          PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(strStatus);
    }

    return status;

  }

  /**
   * These helpers read the persisted status rather than the service field, so any ContextWrapper
   * can call them without a running instance.
   */
  static boolean isExpanding(ContextWrapper context) {

    return getStatus(context) == PlaylistStatus.EXPANDING ? true
        : false;

  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING ? true : false;

  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);

    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING ? true : false;

  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD,
        null, context,
        Audio554075_PlaylistManager.class);

    intent.putExtra(PARAM_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a load built here accepts a
    // file of any age.
    intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Broadcast results.
   */

  private void broadcastSaved(String filename) {
    Intent savedSuccess = new Intent();
    savedSuccess.setAction(ACTION_PLAYLIST_SAVED);
    savedSuccess.addCategory(Intent.CATEGORY_DEFAULT);
    savedSuccess.putExtra(
        PARAM_FILENAME, filename);
    broadcastManager
        .sendBroadcast(savedSuccess);
  }

  /**
   * RESULT_STATUS is always present. The filename and playlist id extras are added only when
   * non-null, so receivers must check for them.
   */
  private void broadcastError(String filename,
                              String playlistId) {
    Intent error = new Intent();
    error.setAction(ACTION_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(RESULT_STATUS, status.name());
    if (filename != null)
      error.putExtra(
          PARAM_FILENAME, filename);
    if (playlistId != null)
      error.putExtra(RESULT_PLAYLIST_ID,
          playlistId);
    broadcastManager
        .sendBroadcast(error);
  }

  /**
   * The static action constants above are built from this, so every action shares the prefix.
   */
  public static String getActionPrefix() {

    return "com.mivorio.dev661033.app997082.Audio554075.PlaylistManager.";
  }

}
