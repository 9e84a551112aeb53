/*
 * Cancels once a fixed wall-clock deadline, in epoch milliseconds read from the given clock, is
 * reached, and signals this with its own DeadlineException subtype.
 */
package com.torronix.develocity.artifactcache.obfuscated.cancellation;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

public final class DeadlineToken implements CancellationToken {
    private final Clock clock;
    private final long deadlineMillis;

    private DeadlineToken(Clock clock, long deadlineMillis) {
        this.clock = clock;
        this.deadlineMillis = deadlineMillis;
    }

    public static DeadlineToken after(Clock clock, Duration timeout) {
        // The deadline is fixed at creation, e.g. a clock at 1000 ms plus a 500 ms timeout gives
        // 1500.
        return new DeadlineToken(clock, clock.millis() + timeout.toMillis());
    }

    public static DeadlineToken at(Clock clock, Instant deadline) {
        return new DeadlineToken(clock, deadline.toEpochMilli());
    }

    @Override
    public boolean isCancelled() {
        // Inclusive: at exactly the deadline millisecond the token already counts as cancelled.
        return clock.millis() >= deadlineMillis;
    }

    @Override
    public OperationCancelledException newException() {
        return new DeadlineException();
    }

    public static class DeadlineException extends OperationCancelledException {
    }
}
