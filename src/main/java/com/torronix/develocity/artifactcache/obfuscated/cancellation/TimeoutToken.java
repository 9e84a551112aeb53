/*
 * Cancels once a timeout has elapsed after start is called; before start it never reports
 * cancellation.
 */
package com.torronix.develocity.artifactcache.obfuscated.cancellation;

import java.time.Clock;
import java.time.Duration;

public final class TimeoutToken implements CancellationToken {
    private final Clock clock;
    private final Duration timeout;
    /**
     * Null until start; volatile so that a start on one thread is seen by isCancelled on another.
     */
    private volatile Long deadline;

    public TimeoutToken(Clock clock, Duration timeout) {
        this.clock = clock;
        this.timeout = timeout;
    }

    public void start() {
        deadline = clock.millis() + timeout.toMillis();
    }

    @Override
    public boolean isCancelled() {
        if (deadline == null) {
            // Not started yet - not timed out.
            return false;
        }
        return clock.millis() >= deadline;
    }
}
