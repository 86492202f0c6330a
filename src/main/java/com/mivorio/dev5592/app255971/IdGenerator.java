package com.mivorio.dev5592.app255971;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process lives, e.g. PendingIntent request codes, so a
 * new PendingIntent never replaces an earlier one with other extras.
 */
public final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
