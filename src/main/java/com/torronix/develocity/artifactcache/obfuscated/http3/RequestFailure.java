/*
 * Records why an HTTP request to the server failed, as a network error, an unexpected response or
 * an internal exception, always tied to its request context. Each factory method fills one of the
 * three cause fields and leaves the other two null, and toThrowable turns whichever is set into a
 * Throwable for reporting.
 */
package com.torronix.develocity.artifactcache.obfuscated.http3;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

/**
 * Describes a failed HTTP request that was performed against the Develocity server.
 */
public final class RequestFailure {

    public final RequestContext context;

    @Nullable
    public final NetworkFailure networkError;

    @Nullable
    public final UnexpectedResponse unexpectedResponse;

    @Nullable
    public final Exception internalException;

    private RequestFailure(
        RequestContext context,
        @Nullable NetworkFailure networkError,
        @Nullable UnexpectedResponse unexpectedResponse,
        @Nullable Exception internalException
    ) {
        this.context = context;
        this.networkError = networkError;
        this.unexpectedResponse = unexpectedResponse;
        this.internalException = internalException;
    }

    public static RequestFailure fromNetworkError(RequestContext context, NetworkFailure networkError) {
        return new RequestFailure(context, networkError, null, null);
    }

    public static RequestFailure fromUnexpectedResponse(RequestContext context, UnexpectedResponse unexpectedResponse) {
        return new RequestFailure(context, null, unexpectedResponse, null);
    }

    public static RequestFailure fromException(RequestContext context, Exception exception) {
        return new RequestFailure(context, null, null, exception);
    }

    public Throwable toThrowable() {
        // An unexpected response has no exception of its own, so a plain Throwable naming the
        // status is built; status 503, for example, gives "Received unexpected HTTP response 503
        // from Develocity server".
        if (unexpectedResponse != null) {
            return new Throwable("Received unexpected HTTP response " + unexpectedResponse.getStatus() + " from Develocity server");
        }
        // Otherwise the stored network exception is returned, or the internal exception when no
        // network error was recorded.
        return networkError != null ? networkError.exception : internalException;
    }

    @Override
    public String toString() {
        return "DevelocityHttpRequestFailure{"
            + "context=" + context
            + ", networkError=" + networkError
            + ", unexpectedResponse=" + unexpectedResponse
            + ", internalException=" + internalException
            + '}';
    }

}
