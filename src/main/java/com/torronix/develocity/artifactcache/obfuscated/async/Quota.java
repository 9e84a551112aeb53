/*
 * Atomically adds count to counter only if the total stays within max: with max 10 and count 3, 7
 * becomes 10 and succeeds, but 8 is left unchanged and fails.
 */
package com.torronix.develocity.artifactcache.obfuscated.async;

import java.util.concurrent.atomic.AtomicInteger;

public final class Quota {

    private Quota() { }

    public static boolean tryAcquire(AtomicInteger counter, int count, int max) {
        int availability = max - count;

        return counter.getAndUpdate(current -> current <= availability ? current + count : current) <= availability;
    }

}
