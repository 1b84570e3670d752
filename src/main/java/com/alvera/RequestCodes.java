/*
 * Hands out increasing integers from 1000; the atomic counter keeps concurrent callers from
 * getting the same code.
 */
package com.alvera;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, distinct within the process and clear of the screens' own codes. */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
