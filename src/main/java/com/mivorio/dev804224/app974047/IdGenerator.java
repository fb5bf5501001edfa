package com.mivorio.dev804224.app974047;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ for the life of the process, so PendingIntents do not
 * replace each other.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    /**
     * AtomicInteger keeps ids distinct across threads; the first id is 1001.
     */
    static int nextId() {
        return lastId.incrementAndGet();
    }
}
