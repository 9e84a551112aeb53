/*
 * Thrown when a switch meets a value no branch handles. The message names the value and its
 * runtime class.
 */
package com.torronix.develocity.artifactcache.obfuscated.exception;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

public final class UnhandledSwitchValueException extends RuntimeException {
    private UnhandledSwitchValueException(@Nullable Object value) {
        // Null gets a fixed message, since there is no class to report.
        super(value == null ? "Unhandled switch value: null" :
                String.format("Unhandled switch value (%s): %s", value.getClass().getName(), value));
    }


    public static UnhandledSwitchValueException of(@Nullable Object value) {
        return new UnhandledSwitchValueException(value);
    }

}
