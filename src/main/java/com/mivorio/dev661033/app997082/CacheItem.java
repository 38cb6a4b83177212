package com.mivorio.dev661033.app997082;

/**
 * One entry of an AudioCacheMap: the state of a track, whether its downloaded file is kept
 * (cached), the bare name of that file inside the cache folder, and the saved playback position.
 */
public class CacheItem {
    /** The names are broadcast (AudioCache.broadcast.STATUS_CHANGE) and persisted. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;

    /** The record for a key that has none. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
