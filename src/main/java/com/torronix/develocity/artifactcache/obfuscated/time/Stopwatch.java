/*
 * Measures how long a Runnable or Callable takes using System.nanoTime differences. The elapsed
 * time is either returned, handed to a consumer, or carried alongside the result in TimedResult.
 * The millisecond variants derive from the nanosecond ones by integer division.
 */
package com.torronix.develocity.artifactcache.obfuscated.time;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

public final class Stopwatch {

    private Stopwatch() {
    }

    public static long elapsedNanos(Runnable action) {
        long nanoTime = System.nanoTime();
        action.run();
        return System.nanoTime() - nanoTime;
    }

    public static void reportNanos(Runnable action, Consumer<Long> elapsedTimeConsumer) {
        elapsedTimeConsumer.accept(elapsedNanos(action));
    }

    public static long elapsedMillis(Runnable action) {
        // Truncates toward zero, e.g. 1,999,999 ns gives 1 ms.
        return elapsedNanos(action) / 1000000;
    }

    public static void reportMillis(Runnable action, Consumer<Long> elapsedTimeConsumer) {
        elapsedTimeConsumer.accept(elapsedMillis(action));
    }

    /**
     * If the action throws, the exception propagates and no timing is recorded.
     */
    public static <T> TimedResult<T> timed(Callable<T> action) throws Exception {
        long nanoTime = System.nanoTime();
        return new TimedResult<>(action.call(), System.nanoTime() - nanoTime);
    }

    /**
     * Pairs a callable's return value with the nanoseconds it took; only Stopwatch.timed can
     * create one.
     */
    public static class TimedResult<T> {

        private final T value;
        private final long elapsedNanos;

        private TimedResult(T result, long elapsedTimeNanos) {
            this.value = result;
            this.elapsedNanos = elapsedTimeNanos;
        }

        public T getValue() {
            return value;
        }

        public long getElapsedNanos() {
            return elapsedNanos;
        }

        public long getElapsedMillis() {
            // Truncating division, matching Stopwatch.elapsedMillis.
            return elapsedNanos / 1000000;
        }

    }

}
