/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Cancel requests are caught in onStartCommand on
 * the main thread, so they can flag the loader and builder held in volatile fields while
 * onHandleIntent is still busy. Every status change is also written to private shared preferences,
 * which is what the static getStatus helpers read. The current playlist sits in a static field, so
 * an expand or save request works on whatever the last successful load or expand stored there.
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

import static com.mivorio.dev661033.app997082.PlaylistStatus.*;

public class Audio554076_PlaylistManager extends IntentService
{
	/**
	 * Static, so a later instance of the service, started after this one stops, still reads the
	 * playlist the last load or expand stored.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread; status starts as UNKNOWN in each new
	 * instance, whatever preferences hold.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ACTION_CANCEL sets this, and nothing resets it, so once set every later load or expand
	 * in this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Actions and broadcasts share this prefix, which getActionPrefix exposes, while the extras
	 * below use their own prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app997082.Audio554076.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns the age check in loadPlaylist off; when the extra is absent,
	 * ACTION_LOAD uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app997082.PlaylistManager.extra.STATUS";
	/**
	 * Honoured only in an expand request, together with a non-empty EXTRA_FILENAME naming the file
	 * the expanded playlist is saved to.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app997082.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app997082.PlaylistManager.extra.PLAYLIST_ID";
	private static final String MANAGER_NAME = "com.mivorio.dev661033.app997082.Audio554076.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Audio554076_PlaylistManager ()
	{
		// The name is used for the IntentService worker thread.
		super("Audio554076_PlaylistManager");
	}

	static Playlist getCurrentPlaylist ()
	{
		return Audio554076_PlaylistManager.loadedPlaylist;
	}

	static void setCurrentPlaylist (Playlist p)
	{
		Audio554076_PlaylistManager.loadedPlaylist = p;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy ()
	{
		// A load still pending or running is marked cancelled so it stops with the service; this
		// is skipped while status is SAVING because savePlaylist reuses playlistLoader for the
		// write.
		if (status != SAVING && playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())
			)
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
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, which is why cancel is handled
		// here: onHandleIntent takes one intent at a time, so a queued cancel would only be
		// reached after the running work had ended.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				// The intent still goes to super below, so it is queued too and later reaches the
				// empty ACTION_CANCEL branch.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is one day; createLoadIntent passes 0 instead, which turns the age
				// check off.
				final long maxAgeArg = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING with an error
				// broadcast.
				if (playlistFilename != null && !"".equals(playlistFilename))
				{
					final Playlist newPlaylist = loadPlaylist(playlistFilename, maxAgeArg);
					// Cancellation wins over a result: even when a playlist came back, the current
					// playlist is left unchanged and only the cancelled status and error broadcast
					// go out.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(CANCELLED_LOADING);
						sendErrorBroadcast(playlistFilename, null);
					}
					else if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Reached when loadPlaylist returned null without a cancel; status then
						// holds STALE, NOT_FOUND or ERROR_LOADING, and EXTRA_STATUS carries it to
						// receivers.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(ERROR_LOADING);
					sendErrorBroadcast(playlistFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(EXPANDING);
				Playlist newPlaylist = null;
				// Expansion builds on the current playlist; without one the branch ends in
				// ERROR_EXPANDING with neither a filename nor an id in the broadcast.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAfterExtra = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the boolean extra is set and the filename is not the empty
					// string; a null filename passes this test and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(saveAfterExtra) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Setting CANCELLED_EXPANDING here lets the check after building see that the
					// error broadcast has already been sent.
					if (cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The builder is kept in a field so a cancel from onStartCommand or
							// onDestroy can reach it while addTracks is running.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								// The four resource arrays supply the new tracks, while id, title,
								// author, image, description and link are copied from the current
								// playlist.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions,
									trackTypes).build();
							}
						}
					}
					// This catches a cancel that arrived during addTracks; the status test keeps
					// the error broadcast from being sent a second time.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						if (status != CANCELLED_EXPANDING)
						{
							setStatus(CANCELLED_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
					else
					{
						if (newPlaylist != null)
						{
							// EXPANDED is set before the broadcast, so a receiver calling
							// getStatus sees it.
							setStatus(EXPANDED);
							// AudioService is notified before the current playlist is replaced and
							// the expanded broadcast is sent.
							AudioService.onPlaylistExpanded(playlist);
							if (newPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(newPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving afterwards moves status on from EXPANDED to SAVING and then
							// SAVED or ERROR_SAVING, and sends a second broadcast.
							if (saveAfterExpanding)
							{
								savePlaylist(newPlaylist, saveAfterExtra);
							}
						}
						else
						{
							setStatus(ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(Audio554076_PlaylistManager.getCurrentPlaylist(), filename); //The cancel flag is not checked here
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the load succeeded and is fresh. Otherwise it returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled load leaves status unchanged.
	 */
	private Playlist loadPlaylist (final String playlistFilename, final long maxAgeMillis)
	{
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent loading does not count
				// towards the playlist's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms
					// before now, age exceeds the limit and the result is STALE; a timestamp after
					// now gives a negative age, which is also STALE unless the max age is zero or
					// less.
					final long age = now - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						newPlaylist = playlistLoader.getPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else
					{
						setStatus(STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * On success it sends BROADCAST_PLAYLIST_SAVED and returns early; bad input or an IOException
	 * falls through to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist (final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(SAVING);
			// Stored in the shared field, which is why onDestroy leaves the loader alone while
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				setStatus(SAVED);
				sendSavedBroadcast(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus (final PlaylistStatus newStatus)
	{
		// Every status change is persisted so that getStatus in other components sees it.
		status = newStatus;
		writeStatusPreference(PREF_STATUS, newStatus);
	}

	private void writeStatusPreference (String prefKey, PlaylistStatus status)
	{
		// commit writes synchronously, so the new status is stored before setStatus returns and
		// before any broadcast that follows it.
		SharedPreferences prefs = getSharedPreferences(MANAGER_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus (ContextWrapper ctx)
	{
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(MANAGER_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding (ContextWrapper ctx)
	{
		return (getStatus(ctx) == EXPANDING);
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any component without a reference to the service.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == SAVING || status == EXPANDING;
	}

	static Intent createLoadIntent (Context ctx, String filename)
	{
		// This builds an explicit intent addressed to this service.
		final Intent loadIntent =
			new Intent(ACTION_LOAD, null, ctx, Audio554076_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //A max age of 0 disables the age check
		return loadIntent;
	}

	private void sendSavedBroadcast (final String filename)
	{
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast (final String filename, final String playlistId)
	{
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which operation failed; the filename and playlist id
		// are added only when they are non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix ()
	{
		return ACTION_PREFIX;
	}
}
