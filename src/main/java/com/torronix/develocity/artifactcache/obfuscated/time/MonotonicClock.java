package com.torronix.develocity.artifactcache.obfuscated.time;

import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wall time in milliseconds, computed as the last synced currentTimeMillis plus the nanoTime
 * elapsed since then. Results never decrease, across all threads.
 */
public final class MonotonicClock implements WallClock {

    // Declared before INSTANCE so that the default constructor sees it initialized
    private static final long DEFAULT_SYNC_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(3);

    private static final MonotonicClock INSTANCE = new MonotonicClock();

    public static WallClock getInstance() {
        return INSTANCE;
    }

    private final TimeSource timeSource;
    private final long syncIntervalMillis;
    private final AtomicLong syncedNanos;
    private final AtomicLong syncedWallMillis;
    /**
     * Highest value ever returned by now(). Every path goes through enforceMonotonic to update it.
     */
    private final AtomicLong maxWallMillis = new AtomicLong(0);

    public MonotonicClock() {
        this(TimeSource.SYSTEM, DEFAULT_SYNC_INTERVAL_MILLIS);
    }

    /**
     * Package-private constructor taking the time source and the sync interval.
     */
    MonotonicClock(TimeSource timeSource, long syncIntervalMillis) {
        // These two readings form the first sync point that now() measures from.
        long nanos = timeSource.nanoTime();
        long wallMillis = timeSource.currentTimeMillis();
        this.timeSource = timeSource;
        this.syncIntervalMillis = syncIntervalMillis;
        this.syncedNanos = new AtomicLong(nanos);
        this.syncedWallMillis = new AtomicLong(wallMillis);
        // Guarantees that now() never returns a time before the construction time
        this.maxWallMillis.set(wallMillis);
    }

    @Override
    public Instant now() {
        return Instant.ofEpochMilli(nowMillis());
    }

    public long nowMillis() {
        long nanos = timeSource.nanoTime();
        long syncNanos = syncedNanos.get();
        long syncWallMillis = syncedWallMillis.get();
        // Subtracting before converting keeps the difference correct if nanoTime wraps. Example:
        // 2_500_000_000 ns since sync gives 2500 ms.
        long sinceSyncMillis = TimeUnit.NANOSECONDS.toMillis(nanos - syncNanos);

        // With the default interval, the first call 3000 ms or more after the last sync reads the
        // wall clock again, so drift against nanoTime is corrected.
        if (shouldResync(nanos, syncNanos, sinceSyncMillis)) {
            return resyncWallTime(syncWallMillis);
        }

        // default monotonic path
        return enforceMonotonic(syncWallMillis + sinceSyncMillis);
    }

    private boolean shouldResync(long nowNanos, long syncNanos, long sinceSyncMillis) {
        // only one thread will be able to resync the clock. all other threads will adopt the old wall time
        return sinceSyncMillis >= syncIntervalMillis && syncedNanos.compareAndSet(syncNanos, nowNanos);
    }

    private long resyncWallTime(long syncMillis) {
        // A wall clock set backwards yields maxWallMillis instead, so a resync never moves the
        // result back.
        long wallMillis = enforceMonotonic(timeSource.currentTimeMillis());
        // wins only if shouldResync CAS wins
        syncedWallMillis.compareAndSet(syncMillis, wallMillis);
        return wallMillis;
    }

    /**
     * Raises maxWallMillis to newTime unless it is already higher, and returns the larger of the
     * two. The loop retries when another thread changed it between get and CAS.
     */
    private long enforceMonotonic(long newTime) {
        while (true) {
            long current = maxWallMillis.get();
            if (newTime <= current) {
                return current;
            }
            if (maxWallMillis.compareAndSet(current, newTime)) {
                return newTime;
            }
        }
    }

    /**
     * Source of wall-clock and monotonic time.
     */
    interface TimeSource {

        /**
         * Wall-clock time in milliseconds.
         */
        long currentTimeMillis();

        /**
         * Monotonic time in nanoseconds.
         */
        long nanoTime();

        TimeSource SYSTEM = new TimeSource() {
            @Override
            public long currentTimeMillis() {
                return System.currentTimeMillis();
            }

            @Override
            public long nanoTime() {
                return System.nanoTime();
            }
        };
    }
}
