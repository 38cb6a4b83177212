/*
 * Marks one audio cache entry as downloaded and saves that change to the cache file, reporting the
 * outcome through local broadcasts. Each request runs on the IntentService worker thread: it loads
 * an AudioCacheMap from the named file, sets the entry's path, flag and DOWNLOADED status, and
 * saves the map back. It then sends a SAVED, CANCELLED or ERROR broadcast that carries the
 * request's extras. onStartCommand runs on the main thread before a request is queued; there it
 * puts the service in the foreground on Android O and later, and handles CANCEL at once.
 * currentTask holds the cancel token of the running load or save and is shared by both threads and
 * onDestroy.
 */
package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Used both to create the channel in onCreate and to build the foreground notification, so the
     * two must stay the same.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Local broadcasts stay inside this app's process; obtained in onCreate, so sends before
     * onCreate would fail.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Token of the load or save in progress, or null; written on the worker thread and cancelled
     * from the main thread by CANCEL or onDestroy.
     */
    private CacheTask currentTask;
    /**
     * True only while startForeground is in effect, so stopForeground runs once per promotion.
     */
    private boolean isForeground;

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels only exist from Android O; below that no channel is made and
        // onStartCommand never goes foreground.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance plus these settings keep the saving notice quiet: hidden on the lock
            // screen, with no badge, light or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the token of any load or save still running when the service is torn down.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the notification and cancel handling but is still handed to super
        // below.
        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // CANCEL must be handled here on the main thread, since onHandleIntent takes one
            // intent at a time and would only see it after the current request finished.
            if ((action != null) && action.equals("com.mivorio.dev661033.app997082.AudioCacheUpdater.action.CANCEL")) {
                if (currentTask != null) {
                    currentTask.cancel();
                }

                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, CANCEL included; a queued CANCEL
        // then does nothing there except the foreground cleanup.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Labelled block: every break process jumps straight to the foreground cleanup at the end,
        // skipping the remaining steps and the trailing error broadcast.
        process:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app997082.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.AUDIO_CACHE_FILENAME");
                // The filename, key and path extras must each be non-null and non-empty; if any
                // one is missing, its else branch sends an ERROR broadcast.
                if ((filename != null) && (filename.length() > 0)) {
                    final String key = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.KEY");
                    if ((key != null) && (key.length() > 0)) {
                        final String cachePath = intent.getStringExtra("com.mivorio.dev661033.app997082.extra.PATH");
                        if ((cachePath != null) && (cachePath.length() > 0)) {
                            AudioCacheMap audioCache = new AudioCacheMap();

                            final CacheTask loadTask = new CancelToken();
                            currentTask = loadTask;

                            try {
                                // FileNotFoundException is caught before IOException because it is
                                // a subclass; a missing file falls through and the new,
                                // just-constructed map is updated and saved.
                                audioCache.loadFromFile(this, filename, loadTask);

                                // The token is checked after the load returns, so a cancel during
                                // the load sends CANCELLED and skips the update and save.
                                if (loadTask.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    currentTask = null;
                                    break process;
                                }

                                currentTask = null;
                            }
                            catch (FileNotFoundException ex) {
                                // a missing cache file is not an error
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                sendErrorBroadcast(intent);
                                currentTask = null;
                                break process;
                            }

                            // These three changes are applied to the map in memory and only reach
                            // disk through saveToFile below.
                            audioCache.setItemPath(key, cachePath);
                            audioCache.setItemFlag(key, true);
                            audioCache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);

                            if ((filename != null) && (filename.length() > 0)) {
                                final CacheTask saveTask = new CancelToken();
                                currentTask = saveTask;

                                try {
                                    // A fresh token is used for the save, so cancelling the
                                    // earlier load token does not affect it.
                                    audioCache.saveToFile(this, filename, saveTask);
                                    if (saveTask.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break process;
                                    }
                                    else {
                                        currentTask = null;

                                        Intent newIntent = new Intent();
                                        newIntent.setAction("com.mivorio.dev661033.app997082.AudioCacheUpdater.broadcast.SAVED");
                                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            // The copied extras give receivers the filename, key
                                            // and path of the request this result belongs to.
                                            newIntent.putExtras(intent.getExtras());
                                        }
                                        broadcastManager.sendBroadcast(newIntent);
                                        break process;
                                    }
                                }
                                catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // Reached when saveToFile threw an IOException; a completed or
                            // cancelled save leaves the block earlier with break process.
                            sendErrorBroadcast(intent);
                        }
                        else {
                            sendErrorBroadcast(intent);
                        }
                    }
                    else {
                        sendErrorBroadcast(intent);
                    }
                }
                else {
                    sendErrorBroadcast(intent);
                }
            }
            else if ("com.mivorio.dev661033.app997082.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }
        // Runs after every request, including early exits and CANCEL, undoing the promotion made
        // in onStartCommand.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Same as sendErrorBroadcast except for the action; the original extras are copied so
     * receivers can tell which request was cancelled.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev661033.app997082.AudioCacheUpdater.broadcast.CANCELLED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            newIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev661033.app997082.AudioCacheUpdater.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            newIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(newIntent);
    }
}
