/*
 * Chooses the clock for a CLI run: a fixed UTC clock when the test environment variable is set,
 * otherwise the system clock.
 */
package com.torronix.develocity.artifactcache.cli.util;

import com.torronix.enterprise.cli.CliContext;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

public class ClockProvider {

    // Allow overriding clock for tests
    public static final String FIXED_CLOCK_ENV = "DEVELOCITY_ARTIFACT_CACHE_TEST_FIXED_CLOCK";

    public static Clock resolveClock(CliContext context) {
        String fixedClockValue = context.environment.get(FIXED_CLOCK_ENV);
        // A value that is not an ISO-8601 instant makes Instant.parse throw.
        return (fixedClockValue != null)
            ? Clock.fixed(Instant.parse(fixedClockValue), ZoneOffset.UTC)
            : Clock.systemDefaultZone();
    }
}
