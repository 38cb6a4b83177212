/*
 * Keeps a map of cached audio files that is swapped by cache file name, starts the services that
 * load, save and download it, and turns their local broadcasts into cache state,
 * foreground-notification bookkeeping and broadcasts of its own. Clients start it with an action
 * intent or bind to it and call the public methods. Downloads go out to FileDownloader, and
 * DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR results come back through
 * FileDownloaderReceiver. A download that finishes for a cache file other than the current one is
 * forwarded to AudioCacheUpdater. Saves and loads are tracked by file name, so duplicate requests
 * and stale results are dropped. A static table shares the maps across instances by name, and a
 * shared-preferences flag stops repeated merges of files that were already merged or were not
 * found.
 */
package com.mivorio.dev661033.app997082;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev661033.app997082.AudioCacheMap.DeleteListener;
import com.mivorio.dev661033.app997082.CacheItem.CacheState;
import com.mivorio.dev661033.app997082.DeleteFilesTask.DeleteResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoadTask {
    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates,
     * through getDefaultCacheSize.
     */
    private static final int DEFAULT_AUDIO_CACHE_SIZE = 1024;

    /**
     * Name of the private SharedPreferences file that holds the "notfound_" flags written by
     * markNotFound and read by isMarkedNotFound.
     */
    public final static String SHAREDPREFS_NAME = "AudioCacheService";

    /**
     * Intent actions accepted by onStartCommand; ACTION_START_THIS only starts the service and
     * does nothing else.
     */
    public final static String ACTION_START_THIS = "com.mivorio.dev661033.app997082.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.mivorio.dev661033.app997082.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.mivorio.dev661033.app997082.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_CACHE_ITEM = "com.mivorio.dev661033.app997082.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD_FILE = "com.mivorio.dev661033.app997082.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE_FILE = "com.mivorio.dev661033.app997082.AudioCache.action.DELETE";

    public final static String EXTRA_FILENAME = "com.mivorio.dev661033.app997082.extra.FILENAME";
    public final static String EXTRA_PATH = "com.mivorio.dev661033.app997082.extra.PATH";
    public final static String EXTRA_FROM_URI = "com.mivorio.dev661033.app997082.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.mivorio.dev661033.app997082.extra.TO_PATH";
    public final static String EXTRA_OVERWRITE = "com.mivorio.dev661033.app997082.extra.OVERWRITE";
    public final static String EXTRA_KEY = "com.mivorio.dev661033.app997082.extra.KEY";
    public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev661033.app997082.extra.ACCEPT_HEADER";
    public final static String EXTRA_AUTOPLAY = "com.mivorio.dev661033.app997082.extra.AUTOPLAY";

    /**
     * Actions of the local broadcasts this service sends; each is sent with CATEGORY_DEFAULT.
     */
    public final static String ACTION_CACHE_STATUS_CHANGE = "com.mivorio.dev661033.app997082.AudioCache.broadcast.STATUS_CHANGE";
    public final static String ACTION_CACHE_LOADED = "com.mivorio.dev661033.app997082.AudioCache.broadcast.LOADED";
    public final static String ACTION_CACHE_CANCELLED = "com.mivorio.dev661033.app997082.AudioCache.broadcast.CANCELLED";
    public final static String ACTION_CACHE_ERROR = "com.mivorio.dev661033.app997082.AudioCache.broadcast.ERROR";
    public final static String ACTION_CACHE_DELETED = "com.mivorio.dev661033.app997082.AudioCache.broadcast.DELETED";

    /**
     * Carries the cache file name that was current when a download or cancel was requested, so
     * results can be matched to the right map even after the current cache has changed.
     */
    private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev661033.app997082.extra.AUDIO_CACHE_FILENAME";

    /**
     * Every broadcast sent and received by this service goes through this process-local manager,
     * set in onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file whose map is in cache; empty until setCurrentCache or activateCache
     * sets it, and an empty name means the map is unnamed.
     */
    private String currentFileName = "";

    /**
     * Static, so maps registered by one service instance can still be found after it is destroyed.
     * It is null until the first registerCache call and is keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Name of the file an AudioCacheLoader run was started for, or "" when none is in flight;
     * loadCache uses it to drop duplicate requests and the loader receiver uses it to ignore stale
     * results.
     */
    private String loadingFileName;
    /**
     * A load deferred until the running save finishes; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadCache clears it once that name is being loaded.
     */
    private String pendingLoadFileName = "";
    /**
     * Name of the file a save is running for, or "" when idle; saveCacheFile skips a second save
     * of the same name until the saver reports back.
     */
    private String savingFileName;

    /**
     * Timestamps in milliseconds. Changes are unsaved while lastChangeTime is later than
     * lastSaveTime, and on a successful save lastSaveTime takes the time the save started, not the
     * time it ended.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;

    private AudioCacheStatusListener statusListener;
    /**
     * URLs whose download results this instance still expects; set back to null whenever it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Open download requests holding the shared foreground notification; each release clamps it at
     * zero and calls stopForeground(true) when it gets there.
     */
    private int foregroundCount;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Callback given to the AudioCacheMap; a file delete the map reports is turned into a DELETED
     * broadcast, or into an ERROR broadcast whose message names the path.
     */
    private DeleteListener cacheListener = new DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built during construction, before cacheStatusListener below is initialized, so this map has
     * no status listener until onCreate assigns one.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map, or the shared AudioCacheMap.EMPTY sentinel, with a fresh one
        // before the listener is attached, so the sentinel is never used as the live cache.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        cache.statusListener = cacheStatusListener;
        // Each receiver is registered only once and unregistered in onDestroy; the null checks
        // keep a second onCreate on the same object from registering twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev661033.app997082.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev661033.app997082.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev661033.app997082.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app997082.FileDownloader.broadcast.ERROR");
            // LocalBroadcastManager matches categories like IntentFilter.match, so the senders'
            // CATEGORY_DEFAULT intents match only because each filter lists that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app997082.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the in-flight save name so a save request made after a restart is not
                // taken as a duplicate.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev661033.app997082.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev661033.app997082.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app997082.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for the in-flight load name.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app997082.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev661033.app997082.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app997082.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; an action not listed below is ignored, and the service
        // stays running in every case.
        String action = intent.getAction();

        if (!action.equals(ACTION_START_THIS)) {
            String filename;

            if (action.equals(ACTION_SAVE_CACHE)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no file name in the intent, SAVE and LOAD fall back to the current cache
                // file; when neither is set, saveCache and loadCache get null or "" and do
                // nothing.
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
                // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than
                // the last completed save; without the extra it always runs.
                boolean shouldSave = !intent.getBooleanExtra("com.mivorio.dev661033.app997082.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges();
                if (shouldSave)
                    saveCache(filename);
            }
            else if (action.equals(ACTION_LOAD_CACHE)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
                loadCache(filename);
            }
            else if (action.equals(ACTION_SET_CACHE_ITEM)) {
                // nothing to do
            }
            else if (action.equals(ACTION_DOWNLOAD_FILE)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // The optional PendingIntent travels with the download and is sent back by the
                // result receivers once the file is in place, if autoplay is set.
                PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT");
                startDownload(url, overwrite, autoplay, playIntent);
            }
            else if (action.equals(ACTION_DELETE_FILE)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCacheFile(key);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Every call raises the count, but all calls share one notification id, so only one
     * notification is shown. Each finished, cancelled or failed tracked download, and each request
     * that leaves no tracked download, lowers the count, and the notification is removed when it
     * reaches zero.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under its current name only when hasUnsavedChanges is true; called in
     * onDestroy and whenever the foreground count drops to zero.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCacheFile(currentFileName, cache);
        }
    }

    private void saveCache(String fileName) {
        saveCacheFile(fileName, cache);
    }

    /**
     * Starts AudioCacheSaver as a foreground service for the given name, unless a save of that
     * same name is already running. The map is registered in cacheMaps under the name first, so
     * findCache returns it while the saver runs. savingStartTime is taken before the saver starts,
     * so a change made during the save stays newer than lastSaveTime and still counts as unsaved
     * afterwards. Example: the save starts at 1000 and a change lands at 1500, so after SAVED
     * lastSaveTime is 1000 and lastChangeTime is 1500.
     */
    private void saveCacheFile(String fileName, AudioCacheMap cache) {
        final boolean started;

        if (fileName != null && fileName.length() > 0 && cache != null) {
            started = !(fileName.equals(savingFileName));
            if (started) {
                registerCache(fileName, cache);
                savingFileName = fileName;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, new Intent(this, AudioCacheSaver.class).putExtra(EXTRA_FILENAME, fileName));
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless that name is already loading. The result comes
     * back to AudioCacheLoaderReceiver, which clears loadingFileName. A null or empty name is
     * ignored.
     */
    final void loadCache(String fileName) {
        final boolean started;

        if (fileName != null && fileName.length() > 0) {
            started = !(fileName.equals(loadingFileName));
            if (started) {
                loadingFileName = fileName;
                startService(new Intent(this, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, fileName));
                // A deferred load for this same name is now under way, so it is dropped to avoid
                // running it twice.
                if (fileName.equals(pendingLoadFileName))
                    pendingLoadFileName = "";
            }
        }
    }

    /**
     * Registers a map under a file name in the shared static table, creating the table lazily;
     * passing a null map removes the entry instead. Null and empty names are ignored. The checks
     * matter because ConcurrentHashMap rejects null keys and null values.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns the map registered under the name, or null when the name is null or empty, nothing
     * is registered yet, or that name has no entry.
     */
    public static AudioCacheMap findCache(String fileName) {
        AudioCacheMap found;

        found = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            found = cacheMaps.get(fileName);
        return found;
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set; the loader
     * receiver then merges it with the current map and deletes the file. Files already flagged
     * not-found, and the current file itself, are skipped, so a file that was merged once is not
     * merged again. The name must not be null.
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName))
            startService(new Intent(this, AudioCacheLoader.class).
                    putExtra(EXTRA_FILENAME, fileName).putExtra("com.mivorio.dev661033.app997082.extra.MERGE_AND_DELETE", true));
    }

    /**
     * Registers and saves the outgoing map under its own name before setCurrentCache replaces it,
     * so its entries are not lost by the switch.
     */
    private void persistCurrent() {
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Makes the map registered under fileName the current cache. If none is registered, a fresh
     * empty map is registered and a load is started; when the loader reports LOADED for the
     * current file, this method runs again with mergePrevious true and takes whatever map is then
     * registered. mergePrevious only has effect when a different map is already registered, and
     * then the active map's entries are merged into it. The listeners are moved onto the incoming
     * map so its callbacks reach this instance.
     */
    private void activateCache(String fileName, boolean mergePrevious) {
        AudioCacheMap incoming;

        incoming = findCache(fileName);
        if (incoming == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            cache.statusListener = cacheStatusListener;
            registerCache(fileName, cache);
            loadCache(fileName);
        }
        else {
            incoming.deleteListener = cacheListener;
            incoming.statusListener = cacheStatusListener;
            if (mergePrevious && cache != null && incoming != cache)
                incoming.mergeFrom(cache);
            cache = incoming;
        }
        currentFileName = fileName;
    }

    /**
     * Switches the current cache to another file name; the same name or an empty name does
     * nothing. A named current cache is saved and swapped out without merging. An unnamed one,
     * such as the map from construction, is handed to activateCache with merging on, so its
     * entries can carry over into the named map. cache is null only after onDestroy, in which case
     * the new map is simply activated.
     */
    public final void setCurrentCache(String fileName) {
        if (fileName.length() > 0) {
            if (cache == null) {
                activateCache(fileName, false);
            }
            else if (!fileName.equals(currentFileName)) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    persistCurrent();
                    activateCache(fileName, false);
                }
                else
                    activateCache(fileName, true);
            }
        }
    }

    /**
     * True when a status change is newer than the start of the last successful save; both start at
     * 0, so a fresh instance has no unsaved changes until the first status change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Uses the support ArraySet, so adding a URL that is already tracked leaves a single entry.
     */
    private void trackDownload(String url) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(url);
    }

    final boolean isDownloadTracked(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Plain download: an existing cached file is reused, the download does not autoplay, and
     * nothing is sent afterwards.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Built once and reused, so each progress update changes only the text and progress bar of the
     * same notification; it uses the "audio_cache" channel that onCreate creates on API 26 and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already being tracked, already cached on disk, or just handed
     * to FileDownloader, and false when caching is disabled, the URL is null or empty, or there is
     * no cache. A tracked URL returns at once and does not add to the foreground count. Any other
     * request takes a count and starts the foreground notification first. At the end the count is
     * given back unless the URL became tracked. Example: with the count at 0, a URL whose cached
     * file exists raises it to 1 and drops it back to 0, which removes the notification.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started;

        if (isDownloadTracked(url)) {
            started = true;
        }
        else {
            Notification notification;

            notification = getNotificationBuilder().setContentText("").build();
            showForegroundNotification(notification);
            started = false;
            if (cache != null && url != null && url.length() > 0) {
                String cachePath;

                // Reuses a cached item only when overwrite is false and its file still exists on
                // disk; an entry whose file is gone falls through and is downloaded again.
                if ((!overwrite) && cache.containsItem(url)) {
                    cachePath = cache.getItemPath(url);
                    if (new File(cachePath).exists()) {
                        cache.setItemStatus(url, CacheState.READY);
                        broadcastAlreadyInCache(url, cachePath);
                        started = true;
                    }
                }
                // Each new download goes to a temporary path under the cache directory, which
                // mkdirs creates if needed, and that path is stored on the item before
                // FileDownloader starts.
                if (!started && CacheSettings.isCacheEnabled()) {
                    cache.setItemStatus(url, CacheState.QUEUED);
                    new File(cache.getDirectory()).mkdirs();
                    cachePath = cache.getTempPath(url);
                    cache.setItemPath(url, cachePath);
                    Intent downloader = new Intent(this, FileDownloader.class).
                            putExtra(EXTRA_FROM_URI, url).
                            putExtra(EXTRA_TO_PATH, cache.getItemPath(url)).
                            putExtra(EXTRA_ACCEPT_HEADER, "audio/*").
                            putExtra(EXTRA_AUTOPLAY, autoplay).
                            putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName).
                            putExtra("com.mivorio.dev661033.app997082.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        downloader.putExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader always gets overwrite false; the overwrite argument only
                    // decides whether an existing cached file is reused.
                    downloader.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    // Responses with a text/html content type are listed as not acceptable to the
                    // downloader.
                    unacceptable.add("text/html");
                    downloader.putStringArrayListExtra("com.mivorio.dev661033.app997082.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(downloader);
                    trackDownload(url);
                    started = true;
                }
            }
            // Gives back the count taken above when nothing is tracked for this URL, for example
            // for an item already in cache, a disabled cache or an empty URL.
            if (!isDownloadTracked(url)) {
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    stopForeground(true);
                }
            }
        }
        return started;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled, by sending a CANCEL action to
     * FileDownloader. The status and foreground count change later, when FileDownloaderReceiver
     * gets the CANCELLED broadcast.
     */
    public final void cancelDownload(String url) {
        Intent cancelIntent;

        if (cache != null && url != null && url.length() > 0) {
            CacheState status = cache.getItemStatus(url);

            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                cancelIntent = (new Intent("com.mivorio.dev661033.app997082.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class)).
                        putExtra(EXTRA_FROM_URI, url).
                        putExtra("com.mivorio.dev661033.app997082.extra.TIMESTAMP", System.currentTimeMillis()).
                        putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for any key the current map contains while caching is enabled, whether or not a
     * file had to be deleted. An existing file is removed by a background DeleteFilesTask, and the
     * flag is cleared only when the delete succeeds. A missing file has its flag and status reset
     * at once, with no broadcast. An empty path changes nothing.
     */
    public final boolean deleteCacheFile(String url) {
        boolean started;

        started = false;
        if (cache != null && url != null && url.length() > 0 && CacheSettings.isCacheEnabled() && cache.containsItem(url)) {
            final String key = url;
            final String path = cache.getItemPath(url);
            final DeleteResultListener listener = new DeleteResultListener() {
                @Override
                public final void onDeleteComplete(boolean success) {
                    if (success) {
                        // The task may finish after onDestroy has set cache to null, so the map is
                        // touched only when one is still present; the broadcast still goes out.
                        if (cache != null) {
                            cache.setItemFlag(key, false);
                            cache.setItemStatus(key, CacheState.READY);
                        }
                        broadcastDeleted(key, path);
                    }
                    else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

            DeleteFilesTask fileRemover = new DeleteFilesTask(listener);
            if (path != null && path.length() > 0) {
                if (new File(path).exists())
                    fileRemover.execute(path);
                else {
                    cache.setItemFlag(url, false);
                    cache.setItemStatus(url, CacheState.READY);
                }
            }
            started = true;
        }
        return started;
    }

    /**
     * Accessors below forward to the current map and return "", false, or CacheItem.empty() once
     * onDestroy has cleared it.
     */
    public final String getCachePath() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasItemFlag(String key) {
        boolean hasFlag;
        
        hasFlag = false;
        if (cache != null)
            hasFlag = cache.hasItemFlag(key);
        return hasFlag;
    }

    public final boolean containsItem(String key) {
        boolean contains;

        contains = false;
        if (cache != null)
            contains = cache.containsItem(key);
        return contains;
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null)
            cache.setItemFlag(key, flag);
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null)
            cache.setItemProgress(key, progress);
    }

    public final void setItemStatus(String key, CacheState status) {
        if (cache != null)
            cache.setItemStatus(key, status);
    }

    public final void setItemProgressStatus(String key, int progress, CacheState status) {
        if (cache != null)
            cache.setItemProgressStatus(key, progress, status);
    }

    public final String getItemPath(String key) {
        String cachePath;

        cachePath = "";
        if (cache != null)
            cachePath = cache.getItemPath(key);
        return cachePath;
    }

    public final String getItemFileName(String key) {
        String fileName;

        fileName = "";
        if (cache != null)
            fileName = cache.getItemFileName(key);
        return fileName;
    }

    static int getDefaultCacheSize() {
        return DEFAULT_AUDIO_CACHE_SIZE;
    }

    /**
     * Unregisters the receivers first, so results arriving later no longer reach this instance,
     * then saves unsaved changes while cache is still set. Last, it detaches the listeners,
     * because the map can stay referenced from the static cacheMaps after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Broadcasts a finished download with its key and path; the same DOWNLOADED broadcast is sent
     * for the current file and for files completed by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev661033.app997082.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent instead of a download when a cached file for the key already exists, so listeners can
     * use the path at once.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev661033.app997082.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(ACTION_CACHE_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(ACTION_CACHE_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(ACTION_CACHE_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no message text is
     * available.
     */
    final void broadcastError() {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(ACTION_CACHE_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev661033.app997082.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(ACTION_CACHE_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev661033.app997082.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Flags a cache file in shared preferences under "notfound_" plus its name, so mergeCache
     * skips it from then on. apply() writes in the background, while the in-memory value is
     * visible to isMarkedNotFound right away.
     */
    private static void markNotFound(Context context, String fileName) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (fileName != null && fileName.length() > 0) {
            prefs = context.getSharedPreferences(SHAREDPREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + String.valueOf(fileName), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; false for null or empty names and for names never
     * flagged.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean found = false;
        SharedPreferences prefs;

        if (fileName != null && fileName.length() > 0) {
            prefs = context.getSharedPreferences(SHAREDPREFS_NAME, MODE_PRIVATE);
            if (prefs != null)
                found = prefs.getBoolean("notfound_" + String.valueOf(fileName), false);
        }
        return found;
    }

    /**
     * Turns FileDownloader results into cache status changes, rebroadcasts and foreground-count
     * releases. A result for the current file, or for a key flagged in the current map, updates
     * that map. The count is given back only for results that came from the current file or from a
     * tracked URL, so each tracked request is released once.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            int decrease;
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Results for another cache file are handled here only if the current map has the key
            // flagged, or, for a cancel or error, if the download is tracked. In any case, a
            // DOWNLOADED result for another file is also forwarded to the
            // updater below.
            boolean isForCurrent = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if ("com.mivorio.dev661033.app997082.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                // A DOWNLOADING result also tracks the key, so a download not started through
                // startDownload is still released when its result arrives.
                if (key != null && key.length() > 0 && (isForCurrent || cache.hasItemFlag(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setItemStatus(key, CacheState.DOWNLOADING);
                    trackDownload(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev661033.app997082.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, key);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev661033.app997082.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isForCurrent || cache.hasItemFlag(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setItemFlag(key, true);
                        cache.setItemStatus(key, CacheState.DOWNLOADED);
                        // The PendingIntent is fired only after the map marks the item DOWNLOADED,
                        // so whatever it starts sees the item ready. A cancelled PendingIntent is
                        // ignored.
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            final PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException cancelled) {

                                }
                            }
                        }
                        // Worked out before the key is removed from pendingDownloads, because
                        // after removal isDownloadTracked would return false and the count would
                        // never be released.
                        decrease = (isForCurrent || isDownloadTracked(key) ? 1 : 0);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (decrease != 0) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // The last open download just finished, so the map is saved before
                                // the notification is removed, keeping the new DOWNLOADED state on
                                // disk.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file; let the updater record it there
                    if (!isForCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updater;

                            updater = (new Intent("com.mivorio.dev661033.app997082.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class));
                            // All of the downloader's extras, including autoplay and its
                            // PendingIntent, are copied first; the cache name, key and path are
                            // then set explicitly under the names the updater reads.
                            if (intent != null)
                                updater.putExtras(intent.getExtras());
                            updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName).
                                    putExtra(EXTRA_KEY, key).putExtra(EXTRA_PATH, path);
                            // Started with startForegroundService, so from API 26 the updater has
                            // to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app997082.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isForCurrent || cache.hasItemFlag(key))) {
                    long bytesRead = intent.getLongExtra("com.mivorio.dev661033.app997082.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev661033.app997082.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (path != null) {
                        // Shows only the file name in the notification: the text after the last
                        // '/' or, failing that, the last '\'. Example: "/cache/a/track.mp3" shows
                        // as "track.mp3", and a path with neither separator is shown whole.
                        int pathSep = path.lastIndexOf('/');
                        if (pathSep < 0)
                            pathSep = path.lastIndexOf('\\');
                        if (pathSep >= 0)
                            fileName = path.substring(pathSep + 1);
                        else
                            fileName = path;
                    }
                    Notification notification;
                    notification = getNotificationBuilder().setContentText(fileName).
                            setProgress((int)totalBytes, (int)bytesRead, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev661033.app997082.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isForCurrent || cache.hasItemFlag(key) || isDownloadTracked(key))) {
                    // Status is changed only in a map that owns the key, but the count is released
                    // for any tracked URL, so a cancel for another cache file still frees its
                    // foreground slot.
                    if (isForCurrent || cache.hasItemFlag(key))
                        cache.setItemStatus(key, CacheState.CANCELLED);
                    if (isForCurrent || isDownloadTracked(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app997082.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isForCurrent || cache.hasItemFlag(key) || isDownloadTracked(key))) {
                    if (isForCurrent || cache.hasItemFlag(key))
                        cache.setItemStatus(key, CacheState.ERROR);
                    // A message from the downloader is forwarded with the key as FILE; otherwise
                    // the generic error without a message is sent.
                    String message = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_CACHE_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev661033.app997082.extra.ERROR_MESSAGE", message).putExtra("com.mivorio.dev661033.app997082.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();
                    if (isForCurrent || isDownloadTracked(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for the save in flight; a name that does not match
     * savingFileName is ignored. Each outcome clears savingFileName, then starts any deferred
     * load. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR the changes still count as
     * unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Uses the start time of the save rather than the current time, so a change
                    // made while the file was being written is still saved next time.
                    lastSaveTime = savingStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev661033.app997082.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    // Cleared before the deferred load starts, so a later save of the same name is
                    // no longer treated as a duplicate.
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev661033.app997082.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev661033.app997082.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain LOADED for the current file makes the loaded map
     * current. A LOADED with MERGE_AND_DELETE folds the loaded map into the current one and
     * removes the source file. Results for stale or unknown names only clear the loading marker
     * when they match it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev661033.app997082.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // The loaded map takes the current map's entries through mergeFrom and
                        // then becomes the current map, registered under the current name. The
                        // source file is deleted in the background and flagged not-found, and its
                        // cacheMaps entry is removed. lastChangeTime is bumped so the next
                        // conditional save writes the merged map.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap loadedMap;

                            loadedMap = findCache(fileName);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = cacheListener;
                                loadedMap.statusListener = cacheStatusListener;
                                // loadedMap is never null here, so when the current map is the
                                // same object nothing is merged.
                                if (loadedMap != cache && cache != null)
                                    loadedMap.mergeFrom(cache);
                                cache = loadedMap;
                                registerCache(currentFileName, cache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the file is deleted only if it exists there.
                                File file = getFileStreamPath(fileName);
                                String fileToDelete = file.getAbsolutePath();
                                if (file.exists())
                                    (new DeleteFilesTask(new DeleteResultListener() {
                                        @Override
                                        public final void onDeleteComplete(boolean success) {
                                            // the merged file is no longer needed; nothing to report
                                        }
                                    })).execute(fileToDelete);
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // Picks up the map now registered under this name and merges the map that
                        // was active into it, if it is a different object.
                        activateCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    else if (fileName.equals(loadingFileName))
                        loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev661033.app997082.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev661033.app997082.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge, a missing source file is only flagged, so mergeCache will not ask
                // for it again; for a plain load the flag is not set and an error is broadcast
                // when the name matches the load in flight.
                if (!intent.getBooleanExtra("com.mivorio.dev661033.app997082.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                else
                    markNotFound(AudioCacheService.this, fileName);
            }
            else if ("com.mivorio.dev661033.app997082.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads produce no broadcast and leave loadingFileName alone,
                // since mergeCache never sets it.
                if (!intent.getBooleanExtra("com.mivorio.dev661033.app997082.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a cache file other than
     * the current one. A SAVED result fires the autoplay PendingIntent if requested and always
     * rebroadcasts DOWNLOADED. Only a tracked key gives back its foreground slot, so results for
     * untracked keys leave the count alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app997082.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    if (autoplay) {
                        final PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev661033.app997082.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException cancelled) {

                            }
                        }
                    }
                    if (isDownloadTracked(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.mivorio.dev661033.app997082.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isDownloadTracked(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev661033.app997082.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isDownloadTracked(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Runs on every status change the current map reports. It marks the cache as changed for
     * hasUnsavedChanges, broadcasts the status by its enum name with the key as FILE, and then
     * passes the change on to statusListener when one is set.
     */
    private AudioCacheStatusListener cacheStatusListener = new AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState status) {
            Intent broadcast;

            // Updating lastChangeTime here is what turns saveIfChanged and ONLY_IF_CHANGED saves
            // into real writes.
            lastChangeTime = System.currentTimeMillis();
            broadcast = new Intent();
            broadcast.setAction(ACTION_CACHE_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev661033.app997082.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev661033.app997082.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcast);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };
}
