/*
 * Formats a Duration as space-separated units from hours down to milliseconds, leaving out every
 * unit that is zero.
 */
package com.torronix.develocity.artifactcache.obfuscated.time;

import java.time.Duration;

/**
 * Omits zero units, like {@link PeriodFormatter}. 90 seconds give "1m 30s", and 2345 ms give
 * "2s 345ms".
 */
public class DurationFormatter {

    public static String format(Duration duration) {
        StringBuilder sb = new StringBuilder();
        // toHours, unlike toHoursPart, folds days into the hour count, so 26 hours give "26h" and
        // there is never a days unit.
        appendUnit(sb, duration.toHours(), "h");
        appendUnit(sb, duration.toMinutesPart(), "m");
        appendUnit(sb, duration.toSecondsPart(), "s");
        appendUnit(sb, duration.toMillisPart(), "ms");
        // A zero duration appends nothing, so "0ms" is returned explicitly instead of an empty
        // string.
        return sb.length() == 0 ? "0ms" : sb.toString();
    }

    private static void appendUnit(StringBuilder sb, long value, String unit) {
        if (value != 0) {
            sb.append(sb.length() == 0 ? "" : " ").append(value).append(unit);
        }
    }
}
