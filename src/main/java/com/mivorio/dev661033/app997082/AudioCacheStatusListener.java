package com.mivorio.dev661033.app997082;

/** Told by an AudioCacheMap whenever the state of an item changes. */
public interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
