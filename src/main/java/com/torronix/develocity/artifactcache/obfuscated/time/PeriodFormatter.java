/*
 * Renders a java.time.Period as words such as "1 year 2 months". The years, months and days appear
 * in that order, units that are zero are skipped, and a zero period falls back to "0 days".
 */
package com.torronix.develocity.artifactcache.obfuscated.time;

import java.time.Period;

public class PeriodFormatter {

    public static String format(Period period) {
        StringBuilder sb = new StringBuilder();
        appendUnit(sb, period.getYears(), "year");
        appendUnit(sb, period.getMonths(), "month");
        appendUnit(sb, period.getDays(), "day");

        // Period.ZERO will result in this output
        if (isEmpty(sb)) {
            return "0 days";
        }
        return sb.toString();
    }

    /**
     * Skips zero units, separates non-empty output with a space and pluralizes except for 1 and
     * -1. For example, -1 gives "-1 day", while 3 months gives "3 months".
     */
    private static void appendUnit(StringBuilder sb, int value, String unit) {
        if (value != 0) {
            if (!isEmpty(sb)) {
                sb.append(" ");
            }
            sb.append(value).append(" ").append(unit);
            if (value != 1 && value != -1) {
                sb.append("s");
            }
        }
    }

    private static boolean isEmpty(StringBuilder sb) {
        return sb.length() == 0;
    }

}
