package com.fenraRex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent the screens make is a separate one.
 */
public final class RequestIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIdGenerator() {
    }

    /** A request code not handed out before in this process. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
