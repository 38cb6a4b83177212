/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * reports each outcome as a local broadcast. After each step it writes the latest status to
 * private SharedPreferences, so other components can poll it through the static status getters.
 * The static current playlist links the actions: a successful load stores it, expand reads it as a
 * template and replaces it with the built result, and save writes whatever it holds. Cancel
 * intents are acted on in onStartCommand before they are queued: a flag is set and the live loader
 * or builder is cancelled, and the worker checks these after loading or building.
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
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expanding and
 * saving requests in a service on a separate handler thread.
 */

public class Audio554062_PlaylistManager
        extends IntentService
{

    // Current playlist
    private static Playlist currentPlaylist = null;
    // Current operation status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Loader, expander and cancel flag
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the running expand, kept in a field so onStartCommand and onDestroy can cancel
     * it from outside the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent in onStartCommand and read by the load and expand paths on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    // Broadcast communication
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of the service: the next EXPAND uses it as its
     * template and the next SAVE writes it.
     */
    static void setCurrentPlaylist( Playlist i_playlist ) {
        Audio554062_PlaylistManager.currentPlaylist = i_playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio554062_PlaylistManager.currentPlaylist;
    }

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio554062_PlaylistManager() {
        super("Audio554062_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager is created here because onCreate runs before any intent reaches
        // onHandleIntent, and every broadcast method uses this field.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Attempt to stop any in progress loading or expansions
        if (	this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                ( this.loader.isPending() || this.loader.isRunning() )
                )
        {
            // The loader is cancelled by setting its state directly. This is skipped while SAVING,
            // because the loader field then holds the object savePlaylist writes with, so a
            // running save is not marked cancelled.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if( this.expander != null )
        {
            if( this.expander.isPending() || this.expander.isRunning() ) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent i_intent, int i_flags, int i_startId )
    {
        // This check runs when the intent is delivered, before it is queued, so a cancel can take
        // effect while a long load or expand is still busy on the worker thread.
        if(
                i_intent != null &&
                ACTION_CANCEL.equals( i_intent.getAction() )
           )
        {
            this.cancelled = true;

            if( this.loader != null ) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if( this.expander != null ) this.expander.cancel();

            // The cancel intent is still handed to the superclass afterwards, so it is queued too;
            // onHandleIntent treats it as a no-op.
            this.stopSelf();
        }

        return super.onStartCommand( i_intent, i_flags, i_startId );
    }

    /**
     * Returns the prefix of the service's action and broadcast names
     */
    public static String getActionPrefix() {
        // Returns the same string as ACTION_PREFIX, so callers can build the broadcast action
        // names to filter on.
        return "com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.";
    }

    // Actions
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554062.PlaylistManager.";
    /**
     * All four request actions share ACTION_PREFIX; onHandleIntent dispatches on these exact
     * strings.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String	ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String	ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR                  = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app997082.PlaylistManager.";
    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so extra keys must be built
     * from EXTRA_PREFIX and not from getActionPrefix().
     */
    private static final String	EXTRA_FILENAME        = EXTRA_PREFIX + "extra.FILENAME";
    private static final String	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * commit() writes synchronously, so once setStatus returns, getStatus called from another
     * component already reads the new value. The preference file name must match the one in
     * getStatus.
     */
    private void saveStatus( String i_key, PlaylistStatus i_status ) {
        final SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev661033.app997082.Audio554062.PlaylistManager",
                MODE_PRIVATE
        );

        if( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( i_key, i_status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status and the stored copy in step. broadcastError and the load
     * broadcasts read the in-memory field, so setStatus must be called before they run.
     */
    private void setStatus( PlaylistStatus i_status ) {
        this.status = i_status;
        this.saveStatus( "STATUS", i_status );
    }

    /**
     * Retrieves operation status from persistent storage if it has it
     *
     * @param i_context - context used to open the preferences
     * @return PlaylistStatus.UNKNOWN if status is unknown or the last operation's status
     */
    static PlaylistStatus getStatus( final ContextWrapper i_context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = i_context.getSharedPreferences(
                "com.mivorio.dev661033.app997082.Audio554062.PlaylistManager",
                MODE_PRIVATE
        );

        // If no status has been stored yet, UNKNOWN is returned. A stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if( prefs != null && prefs.contains( "STATUS" ) ) {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }

        return status;
    }

    /**
     * Returns true if the stored status is expanding.
     */
    static boolean isExpanding( final ContextWrapper i_context ) {
        return Audio554062_PlaylistManager.getStatus( i_context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is loading or the load process reached expanding the loaded
     * playlist
     */
    static boolean isLoadingOrExpanding( final ContextWrapper i_context ) {
        final PlaylistStatus status = Audio554062_PlaylistManager.getStatus( i_context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is saving or expanding
     */
    static boolean isSavingOrExpanding( final ContextWrapper i_context ) {
        final PlaylistStatus status = Audio554062_PlaylistManager.getStatus( i_context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a pre-configured intent for loading the specified playlist
     *
     * @param    i_context - context
     * @param    i_filename - the playlist file name
     * @return - configured intent
     */
    static Intent createLoadIntent( final Context i_context, final String i_filename ) {
        // Explicit intent that targets this service class, with the load action.
        final Intent intent = new Intent(
                Audio554062_PlaylistManager.ACTION_LOAD,
                null,
                i_context,
                Audio554062_PlaylistManager.class
        );
        intent.putExtra(
                Audio554062_PlaylistManager.EXTRA_FILENAME,
                i_filename
        );
        // A max age of 0 makes loadPlaylist accept a file of any age, which overrides the 24-hour
        // default that onHandleIntent uses when this extra is absent.
        intent.putExtra( Audio554062_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    /**
     * Loads the playlist file from internal storage and updates the status accordingly.
     *
     * @param    i_file - name of the playlist file
     * @param    i_maxAgeMillisecs - maximum age of the playlist in milliseconds,
     *                             when ZERO or NEGATIVE - playlist is treated as valid
     * @return - loaded playlist or null if load failed
     */
    private Playlist loadPlaylist( final String i_file, final long i_maxAgeMillisecs ) {
        Playlist playlist = null;
        // A new loader is made for each call and kept in the field, so cancel requests and
        // onDestroy can reach the one that is running.
        this.loader = new Playlist.PlaylistLoader();

        if( this.loader != null ) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // playlist's age.
                final long currentTimeMillisecs = System.currentTimeMillis();

                // Read the playlist file
                this.loader.load( this, i_file );

                // A cancelled read sets no status here, so the status set by the caller remains. A
                // failed read sets ERROR_LOADING.
                if( !this.loader.isCancelled() && !this.loader.hasFailed() ) {
                    // For example, with a timestamp 3600000 ms old and a max age of 86400000, the
                    // age is within range, so the playlist is FRESH. An age of 90000000 gives
                    // STALE. A timestamp in the future gives a negative age, which is STALE unless
                    // the max age is 0 or less.
                    final long ageMillisecs = currentTimeMillisecs - this.loader.timestamp;

                    if (
                            i_maxAgeMillisecs <= 0
                                    ||
                                    (ageMillisecs >= 0 && ageMillisecs <= i_maxAgeMillisecs)
                    ) {
                        playlist = this.loader.getPlaylist( this );

                        this.setStatus( PlaylistStatus.FRESH );
                        // AudioService is told about the playlist only when it is fresh; a stale
                        // or failed load leaves it unnotified.
                        AudioService.onPlaylistLoaded( playlist );
                    } else {
                        // A stale file yields a null playlist, so the caller sends
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        this.setStatus( PlaylistStatus.STALE );
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch (final FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two apart by the status extra.
                this.setStatus( PlaylistStatus.NOT_FOUND );

            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Sends message to callers indicating whether the playlist was loaded or not loaded. Uses the
     * LocalBroadcastManager to reach local activities
     *
     * @param    i_status - loaded or not loaded playlist status
     * @param    i_filename - the filename that was inspected
     * @param    i_playlist - a reference to the loaded playlist (null if not loaded)
     */
    private void broadcastPlaylistLoadStatus(
            final PlaylistStatus i_status,
            final String i_filename,
            final Playlist i_playlist
    ) {
        final Intent intent = new Intent();
        // The action depends only on whether a playlist object is present, not on the status
        // value.
        intent.setAction(
                i_playlist != null ?
                BROADCAST_PLAYLIST_LOADED :
                BROADCAST_PLAYLIST_NOT_LOADED
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // For loaded we need to pass filename and playlist id
        if( i_playlist != null ) {
            // A successful load also becomes the current playlist, which is what the next EXPAND
            // or SAVE will use.
            Audio554062_PlaylistManager.currentPlaylist = i_playlist;
            intent.putExtra( EXTRA_FILENAME, i_filename );
            intent.putExtra( EXTRA_PLAYLIST_ID, i_playlist.id);
        } else {
            // The not-loaded broadcast carries the status that loadPlaylist set, such as NOT_FOUND
            // or STALE, so receivers know why.
            intent.putExtra( EXTRA_STATUS, i_status.name() );
            intent.putExtra( EXTRA_FILENAME, i_filename );
        }

        this.broadcastManager.sendBroadcast( intent );
    }

    /**
     * Persist the provided playlist in local storage
     *
     * @param i_playlist - playlist to save
     * @param i_filename - name of the file to use
     */
    private void savePlaylist( final Playlist i_playlist, final String i_filename ) {
        // A null playlist, or a null or empty name, is rejected with ERROR_SAVING before any
        // storage is touched.
        if( i_playlist == null || i_filename == null || ( "".equals( i_filename ) ) )
        {
            this.setStatus( PlaylistStatus.ERROR_SAVING );
            this.broadcastError( i_filename, null );
        }
        else {
            this.setStatus( PlaylistStatus.SAVING );

            // Saving reuses the loader field, so onDestroy sees SAVING and does not cancel it.
            this.loader = new Playlist.PlaylistLoader( i_playlist );

            if( this.loader != null ) {
                try {
                    this.loader.save( this, i_filename );

                    // SAVED is reported only when save returns without an IOException.
                    this.setStatus( PlaylistStatus.SAVED );
                    this.broadcastPlaylistSaved( i_filename );
                } catch (IOException e) {
                    e.printStackTrace();

                    this.setStatus( PlaylistStatus.ERROR_SAVING );
                    this.broadcastError( i_filename, null );
                }
            }
        }
    }

    /**
     * Sends message to callers indicating that the playlist was saved. Uses the
     * LocalBroadcastManager to reach local activities
     */
    private void broadcastPlaylistSaved(
            final String i_filename
    ) {
        final Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra( EXTRA_FILENAME, i_filename );

        this.broadcastManager.sendBroadcast( intent );
    }

    /**
     * Sends error messages to callers.  Uses the LocalBroadcastManager to reach local activities
     *
     */
    private void broadcastError(
            final String i_filename,
            final String i_playlistID
    ) {
        final Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the current status name, which is how receivers tell ERROR_*
        // cases from CANCELLED_* ones.
        intent.putExtra( EXTRA_STATUS, this.status.name() );

        if( i_filename != null ) {
            intent.putExtra( EXTRA_FILENAME, i_filename );
        }
        if( i_playlistID != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, i_playlistID );
        }

        this.broadcastManager.sendBroadcast( intent );
    }

    @Override
    protected void onHandleIntent( Intent i_intent )
    {
        if (i_intent != null) {
            final String action = i_intent.getAction();
            Playlist playlist;
            String filename;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole time
                // the file is being read.
                this.setStatus( PlaylistStatus.LOADING );

                // When the max-age extra is absent, it defaults to 86400000 ms (24 hours);
                // createLoadIntent always sets it to 0.
                filename = i_intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours
                final long	maxAgeMillisecs = i_intent.getLongExtra(
                        Audio554062_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L
                );

                if ( filename == null || "".equals( filename ) )
                {
                    this.setStatus( PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    playlist = this.loadPlaylist( filename, maxAgeMillisecs );

                    // Cancellation is checked after the load returns and overrides a successful
                    // result, so a late cancel still yields CANCELLED_LOADING and no loaded
                    // broadcast.
                    if ( this.cancelled || ( this.loader != null && this.loader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                        this.broadcastError(filename, null);
                    } else if ( playlist != null ) {
                        this.broadcastPlaylistLoadStatus(
                                this.status,
                                filename,
                                playlist
                        );
                    } else {
                        this.broadcastPlaylistLoadStatus(
                                this.status,
                                filename,
                                null
                        );
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus( PlaylistStatus.EXPANDING );
                // The template is the static current playlist, normally set by an earlier LOAD.
                final Playlist template = Audio554062_PlaylistManager.currentPlaylist;

                if( template != null ) {
                    playlist = null;
                    final String playlistId = template.id;

                    // Missing resource ids default to 0 and are passed unchanged to
                    // getStringArray.
                    final int templateFilesId = i_intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int templateTitlesId = i_intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int templateDescriptionsId = i_intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int templateTrackTypesId = i_intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    filename = i_intent.getStringExtra( EXTRA_FILENAME );
                    // Saving after expanding needs the flag set and a non-empty name. A null name
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals( filename ) && i_intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    // An early cancel is checked before any resources are read or a builder is
                    // made.
                    if ( this.cancelled )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError(null, template.id);
                        return;
                    } else if ( template != null ) {

                        final Resources resources = this.getResources();

                        if (resources != null) {
                            // The builder is stored in the field before the tracks are added, so a
                            // cancel arriving during the build can reach it.
                            this.expander = new Playlist.PlaylistBuilder( template.id, template.title );

                            if (this.expander != null) {
                                final String     templateFiles[] = resources.getStringArray( templateFilesId );
                                final String     templateTitles[] = resources.getStringArray( templateTitlesId );
                                final String     templateDescription[] = resources.getStringArray( templateDescriptionsId );
                                final String     templateTrackTypes[] = resources.getStringArray( templateTrackTypesId );

                                // Init from previous playlist
                                final Playlist.PlaylistBuilder builder = this.expander;
                                // Shuffle, repeat, author and description are carried over
                                // from the template.
                                builder.shuffleMode	= template.shuffleMode;
                                builder.author	= template.author;
                                builder.repeatMode		= template.repeatMode;
                                builder.description = template.description;

                                // The four string arrays are passed in parallel to addTracks, and
                                // the result is built in one chain.
                                playlist =
                                builder.addTracks(
                                    templateFiles,
                                    templateTitles,
                                    templateDescription,
                                    templateTrackTypes
                                )
                                .build();
                            }
                        }
                    }

                    // A cancel that reached the builder wins over a built result, and the template
                    // id is reported instead.
                    if (this.expander != null && this.expander.isCancelled() )
                    {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError(null, playlistId);
                    }
                    else if ( playlist != null )
                    {
                        this.setStatus( PlaylistStatus.EXPANDED );
                        AudioService.onPlaylistExpanded( template );

                        if( playlist != null ) {
                            final Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers that call getCurrentPlaylist see the new playlist.
                            Audio554062_PlaylistManager.currentPlaylist = playlist;
                            intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);

                            this.broadcastManager.sendBroadcast( intent );
                        }

                        // The save runs next on the same worker thread, with its own SAVING/SAVED
                        // status and broadcast after the EXPANDED broadcast.
                        if( saveAfterExpanding ) this.savePlaylist( playlist, filename );
                    }
                    else {
                        this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither filename nor id.
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError(null, null);
                }
            } else if ( ACTION_SAVE.equals(action) ) {
                this.setStatus( PlaylistStatus.SAVING );
                // SAVE writes whatever the static current playlist holds when this request is
                // handled.
                playlist = Audio554062_PlaylistManager.currentPlaylist;
                filename = i_intent.getStringExtra( EXTRA_FILENAME );

                this.savePlaylist( playlist, filename );
            }
            else if( ACTION_CANCEL.equals(action) ) {} // Handled in onStartCommand()
        }
    }
}
