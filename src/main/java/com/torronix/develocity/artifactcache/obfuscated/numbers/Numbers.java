/*
 * Holds checked integer narrowing helpers.
 */
package com.torronix.develocity.artifactcache.obfuscated.numbers;

public final class Numbers {

    /**
     * Narrows to a short, like {@link Math#toIntExact} does to an int: a value out of range throws.
     */
    public static short narrow(int value) {
        // Example: 32767 passes unchanged, while 32768 throws instead of wrapping to -32768.
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw new ArithmeticException("short overflow: " + value);
        }
        return (short) value;
    }

    private Numbers() {
    }
}
