package com.mivorio.dev137436.app270580;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call, so that two PendingIntents with equal
 * intents do not replace each other.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes()
    {
    }

    public static int nextCode()
    {
        return lastCode.incrementAndGet();
    }
}
