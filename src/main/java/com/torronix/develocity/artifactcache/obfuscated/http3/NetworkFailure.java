package com.torronix.develocity.artifactcache.obfuscated.http3;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * A network error that occurred while performing a request.
 */
public final class NetworkFailure {

    public final Exception exception;
    public final boolean likelyTemporary;

    private NetworkFailure(Exception exception, boolean likelyTemporary) {
        this.exception = exception;
        this.likelyTemporary = likelyTemporary;
    }

    /**
     * The classification happens once, here. Only the exception's own type and message count; its
     * cause chain is not inspected.
     */
    public static NetworkFailure from(Exception exception) {
        return new NetworkFailure(exception, isTemporary(exception));
    }

    /**
     * Try to figure out if the given network error is likely due to a temporary network condition.
     */
    private static boolean isTemporary(Exception exception) {
        // SocketTimeoutException does not extend SocketException, so it needs its own check.
        return exception instanceof SocketException
            || exception instanceof SocketTimeoutException
            || isRequestBodyWriteError(exception)
        ;
    }

    /**
     * Checks whether the given exception is an {@link IOException} reporting an "Error writing request body to server".
     */
    private static boolean isRequestBodyWriteError(Exception exception) {
        // The message must match exactly and case-sensitively. Any other wording, or a null
        // message, counts as not temporary.
        return exception instanceof IOException
            && "Error writing request body to server".equals(exception.getMessage());
    }
}
