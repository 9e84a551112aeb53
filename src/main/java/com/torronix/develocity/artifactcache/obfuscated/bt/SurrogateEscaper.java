package com.torronix.develocity.artifactcache.obfuscated.bt;

/**
 * Escapes NUL characters and unpaired surrogate halves so that the result only contains valid characters.
 */
public final class SurrogateEscaper {
    public static String escape(String src) {
        if (needsEscape(src)) {
            return escapeInvalid(src);
        }
        return src;
    }

    /**
     * Escapes NUL chars and lone or unpaired {@link Character#isSurrogate(char) surrogate} chars.
     * Valid surrogate pairs are kept as they are.
     * An escaped char is written as <code>[U+XXXX]</code>.
     */
    private static String escapeInvalid(String src) {
        StringBuilder builder = new StringBuilder(src.length() + 20);
        int length = src.length();
        boolean last = false;
        for (int i = 0; i < length; i++) {
            char c = src.charAt(i);
            char p = i == 0 ? 0 : src.charAt(i - 1);
            if (Character.isLowSurrogate(c)) {
                if (last) {
                    builder.append(p).append(c);
                } else {
                    appendEscaped(builder, c);
                }
                last = false;
            } else {
                if (last) {
                    appendEscaped(builder, p);
                }
                boolean highSurrogate = Character.isHighSurrogate(c);
                if (highSurrogate) {
                    if (i == length - 1) {
                        appendEscaped(builder, c);
                    }
                } else {
                    if (isNul(c)) {
                        appendEscaped(builder, c);
                    } else {
                        builder.append(c);
                    }
                }
                last = highSurrogate;
            }
        }
        return builder.toString();
    }

    private static void appendEscaped(StringBuilder builder, char c) {
        builder.append(String.format("[U+%04X]", (int) c));
    }

    // Quick scan so that further processing is skipped if no NUL or unpaired surrogate is found
    static boolean needsEscape(String src) {
        boolean last = false;
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (isNul(c) || Character.isLowSurrogate(c) != last) {
                return true;
            }
            last = Character.isHighSurrogate(c);
        }
        return last;
    }

    private static boolean isNul(char c) {
        return c == '\u0000';
    }

    private SurrogateEscaper() {
    }
}
