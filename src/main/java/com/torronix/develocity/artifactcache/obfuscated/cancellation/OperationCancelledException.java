/*
 * Marks a cancelled operation with an unchecked exception. isCancellation passes the throwable and
 * this class to Exceptions.hasCause. The stackless subclass gives a cheaper instance for the same
 * signal.
 */
package com.torronix.develocity.artifactcache.obfuscated.cancellation;

import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;

/**
 * An exception thrown to signal an operation has been cancelled.
 */
public class OperationCancelledException extends RuntimeException {
    /**
     * Negation of isCancellation. It is true for null and for any throwable in which hasCause
     * finds no OperationCancelledException.
     */
    public static boolean isNotCancellation(Throwable throwable) {
        return !isCancellation(throwable);
    }

    public static boolean isCancellation(Throwable throwable) {
        // Null never counts as a cancellation, so isNotCancellation(null) is true.
        return throwable != null && Exceptions.hasCause(throwable, OperationCancelledException.class);
    }

    /**
     * A OperationCancelledException that does not capture a stack trace.
     */
    public static class StacklessCancellationException extends OperationCancelledException {
        // We don't care about stacktrace of this exception.
        @Override
        public synchronized Throwable fillInStackTrace() {
            // Returning this without calling super skips capturing the stack trace, which makes
            // the exception cheap to create.
            return this;
        }
    }
}
