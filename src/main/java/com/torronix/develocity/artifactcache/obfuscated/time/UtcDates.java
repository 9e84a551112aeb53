/*
 * Converts between Instant, LocalDate and LocalDateTime by always interpreting them in UTC,
 * whatever the system or clock zone. Several methods chain through the private atUtc helper, and
 * startOfDay builds on toLocalDate2 and startOfDayInstant.
 */
package com.torronix.develocity.artifactcache.obfuscated.time;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

public final class UtcDates {

    /**
     * Uses only the clock's instant, so a clock configured with another zone still yields the UTC
     * calendar date.
     */
    public static LocalDate currentDate(Clock clock) {
        return toLocalDate2(clock.instant());
    }

    public static LocalDate toLocalDate2(Instant timestamp) {
        return atUtc(timestamp).toLocalDate();
    }

    private static ZonedDateTime atUtc(Instant timestamp) {
        return timestamp.atZone(ZoneOffset.UTC);
    }

    public static LocalDateTime toLocalDateTime2(Instant timestamp) {
        return atUtc(timestamp).toLocalDateTime();
    }

    /**
     * Treats the date as a UTC calendar day and returns its midnight instant.
     */
    public static Instant startOfDayInstant(LocalDate date) {
        return date.atStartOfDay().atZone(ZoneOffset.UTC).toInstant();
    }

    /**
     * Truncates to UTC midnight: an instant at 23:30 UTC maps to 00:00 UTC of the same day.
     */
    public static Instant startOfDay(Instant timestamp) {
        return startOfDayInstant(toLocalDate2(timestamp));
    }

    /**
     * Interprets the local date-time as UTC wall time, the inverse of toLocalDateTime2.
     */
    public static Instant toInstant2(LocalDateTime timestamp) {
        return timestamp.atZone(ZoneOffset.UTC).toInstant();
    }

    private UtcDates() {
    }

}
