/*
 * Runs playlist jobs one at a time on the worker thread. LOAD reads a file and accepts it only if
 * its timestamp is recent enough. EXPAND builds a full playlist from the current one plus four
 * string-array resources, and can then save it. SAVE writes the current playlist to a file. The
 * static current playlist links the jobs: LOAD and EXPAND replace it on success, and EXPAND and
 * SAVE read it, so both fail until something has set it. Cancels arrive on the main thread through
 * onStartCommand and stop the active loader or builder, which the worker checks after its steps.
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
 * IntentService that runs LOAD, EXPAND and SAVE one intent at a time on its worker thread. Results
 * go out as local broadcasts. The latest status is also stored in shared preferences so other
 * components can poll it through getStatus.
 */
public class Audio554139_PlaylistManager
    extends IntentService
{
    /**
     * Static, so it survives this service being destroyed and recreated between intents; only
     * successful LOAD and EXPAND jobs or setCurrentPlaylist change it.
     */
    private static Playlist currentPlaylist = null; //the playlist most recently loaded or expanded

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it; it
     * starts as UNKNOWN for each new instance, while the stored preference keeps the last value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Both fields are volatile because the worker thread assigns a new object per job while
     * onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader; //loads and saves playlist files
    private volatile Playlist.PlaylistBuilder expander; //expands a template playlist into a full one

    /**
     * Only ever set to true in this class, so after a cancel every later LOAD and EXPAND handled
     * by the same instance ends as cancelled.
     */
    private volatile boolean cancelled; //set when a cancel action arrives

    /**
     * Returned by getActionPrefix; every action and broadcast name here starts with it, but the
     * extra keys use the shorter form without Audio554139.
     */
    private static String prefix = "com.mivorio.dev661033.app997082.Audio554139.PlaylistManager.";
    
    /**
     * Set in onCreate, which the framework calls before any intent reaches onHandleIntent, so the
     * broadcast helpers can rely on it.
     */
    private LocalBroadcastManager broadcastManager;


    //
    // standard stuff
    //
    public Audio554139_PlaylistManager()
    {
        // Names the worker thread that onHandleIntent runs on.
        super("Audio554139_PlaylistManager");
    }

    /**
     * Lets other classes in the package choose the playlist that EXPAND and SAVE will use.
     */
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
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
        // While a save is in progress the loader is left alone so its write can finish; otherwise
        // a pending or running load is marked cancelled by setting its state directly.
        if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) )
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if( expander != null && (expander.isRunning() || expander.isPending()) )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the job in progress.
        if (intent != null && "com.mivorio.dev661033.app997082.Audio554139.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if( loader != null )
            {
                //stop the loader
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if( expander != null )
            {
                //stop the expander
                expander.cancel();
            }
            // Asks the framework to stop the service, which leads to onDestroy and its own cancel
            // checks.
            stopSelf();
        }

        // The cancel intent is still queued here and reaches onHandleIntent, where the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // background thread
    //
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent broadcastIntent;
        if( intent != null )
        {
            // A null intent or an unknown action does nothing and sets no status.
            final String action = intent.getAction();
            //
            // LOAD action
            //
            if( "com.mivorio.dev661033.app997082.Audio554139.PlaylistManager.action.LOAD".equals(action) )
            {
                //set status
                this.setStatus(PlaylistStatus.LOADING);

                //get parameters
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent: 1000*60*60*24 = 86,400,000
                // ms. createLoadIntent always passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24); //defaults to max age of 1 day

                //validate parameters
                if( filename == null || "".equals(filename) )
                {
                    // The ERROR broadcast carries ERROR_LOADING and adds the filename only when it
                    // is not null, so an empty name is still sent.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                //load
                Playlist p = this.loadPlaylist(filename, maxAge);

                //check for cancellation
                if( cancelled ||
                		(loader != null && loader.isCancelled()) ||
                		(expander != null && expander.isCancelled()))
                {
                	// Checked after the load so that a cancel arriving during it drops the result;
                	// the loaded playlist is not made current.
                	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                	this.broadcastError(filename, null);
                	return;
                }
                
                //broadcast results
                if( p != null )
                {
                	if( p != null )
                	{
                		//send broadcast
                		broadcastIntent = new Intent();
                		broadcastIntent.setAction("com.mivorio.dev661033.app997082.Audio554139.PlaylistManager.broadcast.PLAYLIST_LOADED");
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The current playlist is replaced only on success, so after a failed load
                		// EXPAND and SAVE still see the previous one.
                		currentPlaylist = p;
                		broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
                		broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", p.id);
                		broadcastManager.sendBroadcast(broadcastIntent);
                	}
                }
                else
                {
                	//send error broadcast
                	broadcastIntent = new Intent();
                	broadcastIntent.setAction("com.mivorio.dev661033.app997082.Audio554139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Carries whatever status loadPlaylist left, for example NOT_FOUND, STALE or
                	// ERROR_LOADING, so receivers can tell why nothing loaded.
                	broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", this.status.name());
                	broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
                	broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            //
            // EXPAND action
            //
            else if( "com.mivorio.dev661033.app997082.Audio554139.PlaylistManager.action.EXPAND".equals(action) )
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                //get playlist template
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = "";
                if( sourcePlaylist != null )
                {
                	playlistId = sourcePlaylist.id;
                }
                else
                {
                    // No playlist is current, so the error broadcast has neither a filename nor a
                    // playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                //get the parameters
                final int filesResID = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResID = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResID = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResID = intent.getIntExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME");
                // The save needs the extra set and a filename other than "". A missing (null)
                // filename still passes this test, because "".equals(null) is false, and
                // savePlaylist later rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist p = null;

                //check for cancellation
                if( cancelled )
                {
                	// Checked before any builder is made, so a cancelled service never starts
                	// building.
                	p = null;
                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	this.broadcastError(null, sourcePlaylist.id);
                	return;
                }
                else
                {
                    Resources r;
                    if( sourcePlaylist != null &&
                    		(r = this.getResources()) != null )
                    {
                        // A fresh builder per job keeps the template's id and title, so the
                        // expanded playlist reports the same id.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

                        if( expander != null )
                        {
                            //convert resource IDs to arrays of actual values
                            String[] files = r.getStringArray(filesResID);
                            String[] titles = r.getStringArray(titlesResID);
                            String[] descriptions = r.getStringArray(descriptionsResID);
                            String[] trackTypes = r.getStringArray(trackTypesResID);

                            //build the playlist
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.author = sourcePlaylist.author;
                            expander.link = sourcePlaylist.link;

                            // The four arrays are passed in this order: files, titles,
                            // descriptions, then track types.
                            p = expander.addTracks(
                                files,
                                titles,
                                descriptions,
                                trackTypes
                            ).build();
                        }
                    }
                }

                //check for cancellation
                if( (expander != null && expander.isCancelled()) )
                {
                	// Checked after building, so a cancel during addTracks or build discards the
                	// result and keeps the template as the current playlist.
                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	this.broadcastError(null, playlistId);
                    return;
                }
                
                //broadcast results
                if( p != null )
                {
                	this.setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is told about the template playlist, not the newly built one,
                	// and before the new one becomes current.
                	AudioService.onPlaylistExpanded(sourcePlaylist);

                	if( p != null )
                	{   
                		//send broadcast
                		broadcastIntent = new Intent();
                		broadcastIntent.setAction("com.mivorio.dev661033.app997082.Audio554139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		currentPlaylist = p;
                		broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID", p.id);
                		broadcastManager.sendBroadcast(broadcastIntent);
                	}

                	//save the expanded playlist
                	if( saveAfterExpanding )
                	{
                		// Saving moves the status on to SAVED or ERROR_SAVING and sends a second
                		// broadcast after PLAYLIST_EXPANDED.
                		this.savePlaylist(p, filename);
                	}
                }
                else
                {
                    //generate and broadcast error intent
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            //
            // SAVE action
            //
            else if( "com.mivorio.dev661033.app997082.Audio554139.PlaylistManager.action.SAVE".equals(action) )
            {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, or with a missing or empty
                // filename, the job ends in ERROR_SAVING.
                this.savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME")
                );
            }
            //
            // CANCEL action
            //
            else if( "com.mivorio.dev661033.app997082.Audio554139.PlaylistManager.action.CANCEL".equals(action) )
            {
            }
        }
    }

    /**
     * Returns null on cancel, loader error, stale data, missing file or IO error. On cancel no
     * new status is set, so it stays LOADING. A loader error gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist ret = null;
        // Kept in the field so onStartCommand and onDestroy can mark this load cancelled from the
        // main thread.
        loader = new Playlist.PlaylistLoader();
        if( loader != null )
        {
            try
            {
                // Taken before loading, so the time the load itself takes is not counted in the
                // age.
                long nowMillis = System.currentTimeMillis();
                // A FileNotFoundException is a subclass of IOException, so its catch block must
                // come first to report NOT_FOUND.
                loader.load(this, filename);

                if( loader.isCancelled() || loader.hasFailed() )
                {
                    if( loader.hasFailed() )
                    {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    ret = null;
                }
            	else
            	{
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds
                    // maxAge and the result is STALE. A negative age (timestamp in the future) is
                    // also stale. A maxAge of 0 or less skips the test.
                    long age = nowMillis - loader.timestamp;
            	
            		if( (maxAge > 0) &&
                    	(age < 0 || age > maxAge) )
            		{
            			this.setStatus(PlaylistStatus.STALE);
            			ret = null;
            		}
            		else
            		{
                        //build the playlist
                        ret = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the load before the broadcast is sent and before
                        // onHandleIntent makes the playlist current.
                        AudioService.onPlaylistLoaded(ret);
            		}
            	}
            }
            catch (FileNotFoundException e)
            {
    			// Returns null here; the caller then broadcasts PLAYLIST_NOT_LOADED with NOT_FOUND
    			// as its status.
    			this.setStatus(PlaylistStatus.NOT_FOUND);
    			ret = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
    			ret = null;
            }
        }
        return ret;
    }

    private void savePlaylist(Playlist p, String filename)
    {
        // A null playlist, a null filename or an empty filename is rejected before any loader is
        // made.
        if( p == null || filename==null || "".equals(filename) )
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, and the SAVING status set just above keeps onDestroy from
        // cancelling it mid-write.
        loader = new Playlist.PlaylistLoader(p);
        if( loader == null )
        {
            return;
        }

        try
        {
            loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //
    // status
    //
    private void setStatus(PlaylistStatus status)
    {
        // The field and the stored preference are updated together, so in-process checks and
        // getStatus agree.
        this.status = status;
        writeStatus("STATUS", status);
    }
    
    /**
     * commit writes to disk synchronously on the calling thread, here the worker thread, so a
     * status is stored before the next step runs.
     */
    private void writeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferenceHandler = this.getSharedPreferences(
            "com.mivorio.dev661033.app997082.Audio554139.PlaylistManager",
            Context.MODE_PRIVATE
        );
        if( preferenceHandler == null )
        {
            return;
        }
    
        SharedPreferences.Editor preferenceEditor = preferenceHandler.edit();
        if( preferenceEditor == null )
        {
            return;
        }
    
        preferenceEditor.putString(key, value.name());
        preferenceEditor.commit();
    }

    /**
     * Static and read from preferences, so it works without a running service; the value may be
     * left from an earlier instance, such as LOADING after a cancelled load. It returns UNKNOWN
     * when nothing is stored, and valueOf throws IllegalArgumentException if the stored text is
     * not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	final PlaylistStatus defStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus ret = defStatus;
        
        SharedPreferences preferenceHandler = context.getSharedPreferences(
            "com.mivorio.dev661033.app997082.Audio554139.PlaylistManager",
            Context.MODE_PRIVATE
        );
        if( preferenceHandler != null && preferenceHandler.contains("STATUS") )
        {
            String status = preferenceHandler.getString("STATUS", defStatus.name());
            ret = PlaylistStatus.valueOf(status);
        }
        return ret;
    }

    /**
     * These helpers share getStatus's source, so they reflect the last status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    //
    // builders for intents that work with this service
    //
    static Intent createLoadIntent(Context context, String loadFilename)
    {
        //create intent for calling this service
        Intent i = new Intent(
            "com.mivorio.dev661033.app997082.Audio554139.PlaylistManager.action.LOAD",
            null,
            context,
            Audio554139_PlaylistManager.class
        );
        i.putExtra(
            "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
            loadFilename
        );
        // Max age 0 disables the freshness check in loadPlaylist, so a load started from this
        // intent never ends as STALE.
        i.putExtra(
            "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS",
            (long)0
        );
        return i;
    }

    //
    // status broadcasting
    //
    private void broadcastSaved(String filename)
    {
        // The saved broadcast carries only the filename.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev661033.app997082.Audio554139.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        // One ERROR action serves every job; the attached status names which step failed, and the
        // filename and playlist id are added only when not null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev661033.app997082.Audio554139.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS", this.status.name());
        if( filename != null )
        {
            broadcastIntent.putExtra(
                "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME",
                filename
            );
        }
		if( playlistId != null )
		{
			broadcastIntent.putExtra(
				"com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other classes build or match the action and broadcast names without repeating the
     * literal.
     */
    public static String getActionPrefix()
    {
        return prefix;
    }
}
