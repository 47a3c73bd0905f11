package com.mivorio.dev710560.app830305;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ on every call, so PendingIntents made with them stay apart. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
