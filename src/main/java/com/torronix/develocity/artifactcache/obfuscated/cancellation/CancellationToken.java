package com.torronix.develocity.artifactcache.obfuscated.cancellation;

import java.util.Arrays;

@FunctionalInterface
public interface CancellationToken {
    static CancellationToken none() {
        return NeverCancelledToken.NONE;
    }

    static CancellationToken cancelled() {
        return () -> true;
    }

    /**
     * Returns whether the token has been cancelled.
     */
    boolean isCancelled();

    /**
     * Returns a new token that will be cancelled if either {@code this} or the given token is cancelled.
     *
     * @param cancellationToken Token whose cancellation state is considered when evaluating the cancellation state of the resulting token.
     * @return  Token that will be cancelled if either {@code this} or the given token is cancelled.
     */
    default CancellationToken or(CancellationToken cancellationToken) {
        // Combining with the never-cancelled token changes nothing, so this token is returned as
        // is and no composite is built.
        if (cancellationToken instanceof NeverCancelledToken) {
            return this;
        } else {
            return new CompositeCancellationToken(Arrays.asList(this, cancellationToken));
        }
    }

    /**
     * Throws a {@link OperationCancelledException} if {@code this} has been cancelled, otherwise nothing happens.
     *
     * @throws OperationCancelledException If this token has been cancelled.
     */
    default void throwIfCancelled() {
        if (isCancelled()) {
            throw newException();
        }
    }

    /**
     * Subclasses override this to throw a more specific cancellation type; throwIfCancelled throws
     * whatever this returns.
     */
    default OperationCancelledException newException() {
        return new OperationCancelledException();
    }

    /**
     * The argument is not used; this only checks for cancellation.
     */
    default void checkpoint(Object ignored) {
        throwIfCancelled();
    }

    default void runIfNotCancelled(Runnable block) {
        if (!isCancelled()) {
            block.run();
        }
    }
}
