package com.mivorio.dev661033.app997082;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique within the process, so no two intents replace each other. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    /** A request code not handed out before in this process. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
