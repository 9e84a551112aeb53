/*
 * Unchecked carrier for a checked exception, which Exceptions.unwrap recovers.
 */
package com.torronix.develocity.artifactcache.obfuscated.exception;

public final class WrappedCheckedException extends RuntimeException {
    public WrappedCheckedException(Throwable cause) {
        super(cause);
    }
}
