package com.mivorio.dev661033.app997082;

import android.os.Environment;

/**
 * The two conditions the cache works under. The cached files live on external storage, so the
 * cache can be used while that storage can be read, and files can be downloaded into it only
 * while it can be written.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** False when the external storage cannot be read: cached files are then out of reach. */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Whether queued downloads may run: the external storage must be writable. */
    public static boolean isAutoDownloadEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
