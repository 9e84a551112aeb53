/*
 * Unchecked exception for access key failures; ParseFailure.toException builds it with a readable
 * message and, for read errors, the underlying IOException.
 */
package com.torronix.develocity.artifactcache.obfuscated.access;

public class AccessKeyException extends RuntimeException {

    public AccessKeyException(String message) {
        super(message);
    }

    public AccessKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
