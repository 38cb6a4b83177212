package com.mivorio.dev661033.app997082;

/** A running load or save of an AudioCacheMap that another thread may cancel. */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
