/*
 * Counts up from 1000 atomically, so the first code is 1001 and callers on different threads each
 * get a distinct code.
 */
package com.mivorio.dev752692.app851250;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh PendingIntent request code per call. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
