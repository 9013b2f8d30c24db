package com.dalvitix.dev36.nigerianmusicandartistes;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so intents that differ only in their
 * extras are not taken for the same PendingIntent.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
