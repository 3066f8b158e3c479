// Stand-in for the platform's tracing module (Woodpecker): span ids.
package com.huawei.talc.save;

import java.util.concurrent.atomic.AtomicLong;

public final class IDFactory {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis());

    private IDFactory() {
    }

    public static long generateSpanID() {
        return NEXT.incrementAndGet();
    }
}
