/*
 * Turns a failure into a short message for display, looking through future wrappers to the
 * underlying failure.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public final class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * The message of the failure inside any future wrappers, or its class name when it has none.
     */
    public static String describe(Throwable cause) {
        Throwable t = cause;
        // The null-cause test stops at a wrapper without a cause, so a bare CompletionException is
        // described by itself. For example,
        // ExecutionException(CompletionException(IOException("disk full"))) gives "disk full".
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        String message = t.getMessage();
        // A null or blank message falls back to the simple class name, such as
        // "NullPointerException".
        return message == null || message.isBlank() ? t.getClass().getSimpleName() : message;
    }
}
