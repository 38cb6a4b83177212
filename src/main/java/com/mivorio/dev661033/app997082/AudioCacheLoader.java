package com.mivorio.dev661033.app997082;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map on the worker thread, registers it
 * with AudioCacheService under that name, and answers with a local LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR broadcast carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private volatile CacheTask currentTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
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
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap cache = new AudioCacheMap();
            CacheTask task = new CancelToken();
            currentTask = task;
            try {
                cache.loadFromFile(this, fileName, task);
                if (task.isCancelled())
                    result = "CANCELLED";
                else {
                    // The service takes the map from the registry when it hears LOADED.
                    AudioCacheService.registerCache(fileName, cache);
                    result = "LOADED";
                }
            }
            catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            currentTask = null;
        }
        Intent broadcast = new Intent("com.mivorio.dev661033.app997082.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }
}
