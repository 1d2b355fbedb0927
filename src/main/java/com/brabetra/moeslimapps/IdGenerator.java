package com.brabetra.moeslimapps;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out increasing ids that are unique within the process. */
public final class IdGenerator {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return NEXT_ID.incrementAndGet();
    }
}
