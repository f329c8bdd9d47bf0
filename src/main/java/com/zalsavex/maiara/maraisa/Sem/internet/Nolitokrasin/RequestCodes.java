/*
 * Hands out process-wide distinct request codes from an atomic counter, without duplicates even
 * across threads.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {

    /**
     * Starts at 1000, so the first code is 1001; the count restarts with each process.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * A new request code on every call, so PendingIntents made from equal intents stay apart.
     */
    static int next() {
        return lastCode.incrementAndGet();
    }
}
