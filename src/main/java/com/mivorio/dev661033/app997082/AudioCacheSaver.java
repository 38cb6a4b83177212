/*
 * Saves the cache map on a worker thread while the service runs in the foreground. onCreate gets
 * the local broadcast manager and, from Android O on, creates a silent low-importance channel.
 * onStartCommand posts the foreground notification before the base class queues the intent, and
 * onHandleIntent writes the file, broadcasts the result and leaves the foreground. currentTask is
 * shared between the worker thread and onDestroy on the main thread, which cancels it.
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

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under EXTRA_FILENAME to that file, on the worker
 * thread, and answers with a local SAVED, CANCELLED or ERROR broadcast carrying the request's
 * extras. It is started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String CHANNEL_ID = "audio_cache";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile CacheTask currentTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent posts no notification, and onHandleIntent returns at once for it.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build());
        }
        // The base class hands the intent to onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save still running on the worker thread sees the cancel and leaves the file as it was.
        CacheTask task = currentTask;
        if (task != null)
            task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String result = "ERROR";
        // With no registered map, nothing is written and the result stays ERROR.
        if (cache != null) {
            CacheTask task = new CancelToken();
            currentTask = task;
            try {
                cache.saveToFile(this, fileName, task);
                // A cancel makes saveToFile return before it opens the file, so CANCELLED means
                // the old file is unchanged.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            }
            catch (IOException e) {
                // An IOException leaves the result as ERROR.
                e.printStackTrace();
            }
            // Cleared so that a later onDestroy has no finished task to cancel.
            currentTask = null;
        }
        Intent broadcast = new Intent("com.mivorio.dev661033.app997082.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, such as the file name, let receivers match this answer to their
        // request.
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
        // Removes the notification once each request has been answered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
    }
}
