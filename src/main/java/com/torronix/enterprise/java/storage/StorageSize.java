/*
 * Wraps a byte count. parse reads it from text such as "1.5 GiB", and toDisplayString shows it in
 * the largest fitting binary unit with one decimal.
 */
package com.torronix.enterprise.java.storage;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A number of bytes, parsed from and shown in binary units, e.g. "500MiB".
 */
public final class StorageSize {

    private static final List<String> UNITS = List.of("B", "KiB", "MiB", "GiB", "TiB");
    /**
     * Units are case-sensitive and the number needs a leading digit, so a sign, or a bare decimal
     * such as ".5MiB", does not match.
     */
    private static final Pattern PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(B|KiB|MiB|GiB|TiB)");

    private final long bytes;

    private StorageSize(long bytes) {
        this.bytes = bytes;
    }

    public static StorageSize ofBytes(long bytes) {
        return new StorageSize(bytes);
    }

    public static StorageSize parse(String text) {
        Matcher matcher = PATTERN.matcher(text.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid storage size: '" + text + "' (expected e.g. '500MiB')");
        }
        // The unit's list index is its power of 1024. For example, "1.5KiB" gives 1.5 × 1024 =
        // 1536 bytes, rounded to the nearest byte.
        return ofBytes(Math.round(Double.parseDouble(matcher.group(1)) * Math.pow(1024, UNITS.indexOf(matcher.group(2)))));
    }

    public long getBytes() {
        return bytes;
    }

    public int getBytesAsInt() {
        // Throws ArithmeticException for counts outside the int range.
        return Math.toIntExact(bytes);
    }

    public String toDisplayString() {
        int unit = 0;
        double value = bytes;
        // Stops at TiB, so 2048 TiB show as "2048.0 TiB". Below 1024 the loop never runs and the
        // exact count is printed, as in "512 B". Locale.ROOT keeps the decimal point a dot.
        while (Math.abs(value) >= 1024 && unit < UNITS.size() - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.1f %s", value, UNITS.get(unit));
    }

    @Override
    public String toString() {
        return toDisplayString();
    }
}
