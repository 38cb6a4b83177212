package com.mivorio.dev661033.app997082;

/** A CacheTask that only records the cancel; the loop it is handed to checks it between entries. */
public class CancelToken implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
