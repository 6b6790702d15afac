package com.fenretro.sholawatupinipinoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on every call, so no two intents share one.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // Starts at 1 and counts up for the life of the process; it starts over at 1 after the
        // process restarts.
        return lastId.incrementAndGet();
    }
}
