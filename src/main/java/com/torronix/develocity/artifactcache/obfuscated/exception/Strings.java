package com.torronix.develocity.artifactcache.obfuscated.exception;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.Locale;

public final class Strings {

    /**
     * If the input string is empty an empty string will be returned.
     */
    public static String toUpper(String string) {
        // Locale.ROOT keeps the result independent of the default locale, such as the Turkish
        // dotless i mapping.
        return string.toUpperCase(Locale.ROOT);
    }

    /**
     * If the input string is empty an empty string will be returned.
     */
    public static String toLower(String string) {
        return string.toLowerCase(Locale.ROOT);
    }

    public static boolean startsWithIgnoreCase(@Nullable String str, String prefix) {
        // A null str gives false, and an empty prefix matches any non-null str.
        return str != null
                && (str.length() >= prefix.length()
                    && str.regionMatches(true, 0, prefix, 0, prefix.length())
                );
    }

    /**
     * Determines if the input string is null, empty or is made up of whitespace characters only.
     */
    public static boolean isBlank(@Nullable final CharSequence cs) {
        if (cs != null) {
            final int strLen = cs.length();
            if (strLen != 0) {
                for (int i = 0; i < strLen; i++) {
                    // Character.isWhitespace is false for the no-break space, so a string made
                    // only of those is not blank.
                    if (!Character.isWhitespace(cs.charAt(i))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Determines if the input string is non-null, non-empty and not made up of whitespace characters only.
     */
    public static boolean isNotBlank(@Nullable final CharSequence cs) {
        return !isBlank(cs);
    }

    public static @Nullable String nullIfEmpty(@Nullable String string) {
        // Whitespace-only strings are kept; only null and the empty string become null.
        return string == null || string.isEmpty()
                ? null
                : string;
    }

    public static String emptyIfNull(@Nullable String string) {
        return string == null
                ? ""
                : string;
    }

    private Strings() { }

    public static String pluralize(long count, String singular) {
        // Appends "s" only, so irregular plurals need the three-argument form.
        return pluralize(count, singular, singular + "s");
    }

    public static String pluralize(long count, String singular, String plural) {
        // Only a count of exactly 1 takes the singular; 0 and negative counts take the plural.
        return count == 1 ? singular : plural;
    }
}
