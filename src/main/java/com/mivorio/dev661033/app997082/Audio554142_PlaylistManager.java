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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand, on the main thread, so it can reach a load or expand that is already running.
 */
public class Audio554142_PlaylistManager extends IntentService {

  // Internal action names
  public static String getActionPrefix() {
    return "com.mivorio.dev661033.app997082."+"Audio554142"+".PlaylistManager.";
  }
  
  // Prefix shared by all extras
  private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.";
  
  // Name of the preferences file holding the persisted status
  private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app997082.Audio554142.PlaylistManager";
  
  private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
  
  private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
  
  // Broadcast action names
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
  
  // Default max age for playlists to be considered "fresh":
  // a day (in milliseconds)
  private static final long MAX_AGE_24_HOURS = 24 * 3600 * 1000;

  // EXTRA_STATUS can be one of:
  //   LOADING, NOT_FOUND, FRESH, STALE, ERROR_LOADING, CANCELLED_LOADING
  //   EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
  //   SAVING, SAVED, ERROR_SAVING
  private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

  // EXTRA_FILENAME for LOAD, EXPAND, SAVE and broadcast
  private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";

  // EXTRA_PLAYLIST_ID for broadcast
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
  
  // EXTRA_SAVE_AFTER_EXPANDING can be set for EXPAND, to indicate that
  // the playlist should be saved (using EXTRA_FILENAME) after it's been
  // expanded.
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

  // EXTRA_MAX_AGE_MILLISECS for LOAD, the maximum age for a playlist
  // to be considered "fresh".
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
  
  // EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
  // EXTRA_TRACK_TYPES_RES_ID are used with EXPAND to specify the resIds of
  // arrays of Strings that should be used to build the playlist.
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
  
  /**
   * Volatile because it is written on the worker thread and read in onDestroy on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  // The Playlist that's currently loaded (or being loaded,
  // or expanded, or expanding)
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  
  /**
   * Set from the main thread and read on the worker. Nothing here clears it, so every later LOAD
   * or EXPAND in this service instance reports cancelled.
   */
  private volatile boolean cancelRequested;
  
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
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
    // While saving, the loader field holds the save loader (see savePlaylist), so it is not marked
    // cancelled here.
    if (status != PlaylistStatus.SAVING) {
      // Cancel loader
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    
    // Cancel expander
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
      final String action = intent.getAction();
      // Handled here rather than in onHandleIntent, because the worker thread is busy with the
      // intent being cancelled.
      if (ACTION_CANCEL.equals(action)) {
        // Cancel loader
        cancelRequested = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // Cancel expander
        if (expander != null) {
          expander.cancel();
        }
      
        stopSelf();
      }
    }
    // Every intent is queued, including CANCEL; onHandleIntent has no CANCEL branch, so there it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  public Audio554142_PlaylistManager() {
    super("Audio554142_PlaylistManager");
  }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra a playlist older than 24 hours counts as stale. A value of 0 or less
        // turns the age check off.
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_24_HOURS);
        
        Playlist p = null;
        // A null filename leaves the filename extra out of the error broadcast.
        if (filename != null && !"".equals(filename)) {
          p = loadPlaylist(filename, maxAgeMilliseconds);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Report the result, unless loading was cancelled
        if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (p != null) {
          if (p != null) {
            // Broadcast that the playlist was loaded
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only when the load succeeds.
            setCurrentPlaylist(p);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(i);
          }
        } else {
          // No playlist, error
          Intent i = new Intent();
          // The status extra says why: NOT_FOUND, STALE or ERROR_LOADING.
          i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // This is the error status
          i.putExtra(EXTRA_STATUS, status.name());
          // Broadcast the filename, for correlation
          i.putExtra(EXTRA_FILENAME, filename);
          // Send the broadcast
          broadcastManager.sendBroadcast(i);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist p = null;
        
        // Read once into a local, so a concurrent setCurrentPlaylist cannot change the source
        // halfway through.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          // 0 is not a valid resource id, and getStringArray throws Resources.NotFoundException
          // for it, so callers must supply all four ids.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename still allows it, and savePlaylist
          // then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // Kept in the field so that CANCEL and onDestroy can reach it.
              expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null) {
                final String[] playlistFiles = res.getStringArray(filesResId);
                final String[] playlistTitles = res.getStringArray(titlesResId);
                final String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                final String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
                
                expander.author = sourcePlaylist.author;
                expander.description = sourcePlaylist.description;
                expander.title = sourcePlaylist.title;
                expander.imageUrl = sourcePlaylist.imageUrl;
                
                p = expander.addTracks(playlistFiles,
                    playlistTitles,
                    playlistDescriptions, 
                    playlistTrackTypes).build();
              }
            }
          }
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          } else if (p != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The replaced playlist goes to AudioService.onPlaylistExpanded before the expanded one is
            // published.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (p != null) {
              // Broadcast that the playlist was expanded
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(p);
              i.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcastManager.sendBroadcast(i);
            }
            if (saveAfterExpanding) {
              // Saving runs after the EXPANDED broadcast, so listeners get EXPANDED first, then
              // SAVED or ERROR.
              savePlaylist(p, filename);
            }
          } else {
            // No playlist, error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          }
        } else {
          // No playlist, error
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // There was no current playlist, so the error carries neither a filename nor an id.
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Save the current playlist
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever is current. A null playlist ends in ERROR_SAVING.
        Playlist p = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(p, filename);
      }
		}
    
	}

  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMilliseconds) {
    Playlist p = null;
    // Replaced on every load so that CANCEL and onDestroy act on the latest loader.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so time spent reading the file is not counted as age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: with maxAge 86,400,000 and timestamp 90,000,000 ms before now, age is
          // 90,000,000, so the playlist is STALE. A timestamp in the future gives a negative age,
          // which is also stale.
          long age = now - loader.timestamp;
          if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            p = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The playlist is handed to AudioService here, before the caller checks for
            // cancellation.
            AudioService.onPlaylistLoaded(p);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // Caught before IOException, so a missing file reports NOT_FOUND rather than
        // ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  private void savePlaylist(Playlist p,
                            final String filename) {
    // A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast.
    if (p != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Reuses the loader field; onDestroy relies on this when status is SAVING.
      loader = new Playlist.PlaylistLoader(p);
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
   * Every change is written to preferences, so other components can read the state through
   * getStatus without holding the service.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    persistStatus("STATUS", newStatus);
  }
  
  private void persistStatus(String key, PlaylistStatus newValue) {
    SharedPreferences playlistManagerState =
      getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (playlistManagerState != null) {
      SharedPreferences.Editor edit = playlistManagerState.edit();
      if (edit != null) {
        edit.putString(key, newValue.name());
        // commit writes synchronously, so the value is stored before any broadcast that follows.
        edit.commit();
      }
    }
  }
  
  /**
   * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored name is not
   * a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences playlistManagerState =
      context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (playlistManagerState != null &&
        playlistManagerState.contains("STATUS")) {
      final String statusAsString = playlistManagerState.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusAsString);
    }
    return status;
  }
  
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

  static Intent createLoadIntent(Context context,
                                 String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio554142_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the freshness check, so any saved playlist loads as FRESH.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }
  
  private void broadcastSaved(final String id) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // The extra is the filename
    i.putExtra(EXTRA_FILENAME, id);
    // Send the broadcast
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Sends status.name() as it is when called, so setStatus must come first. Null extras are left
   * out.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // This is the error status
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      // The first extra is the filename
      i.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      // The second extra is the id, if we've got it
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    // Send the broadcast
    broadcastManager.sendBroadcast(i);
  }

}
