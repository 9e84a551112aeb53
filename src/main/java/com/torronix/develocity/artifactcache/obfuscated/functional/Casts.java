/*
 * Unchecked cast to whatever type the caller expects; a mismatch surfaces only later, where the
 * value is used.
 */
package com.torronix.develocity.artifactcache.obfuscated.functional;

public final class Casts {

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o) {
        return (T) o;
    }

    private Casts() {
    }

}
