/*
 * Holds either a value or a failure from an HTTP request, always with its request context. ofValue
 * leaves the failure null and ofFailure leaves the value null, so callers check isFailure before
 * calling getValue or getFailure, each of which throws InvalidStateAccessException when its side
 * is absent.
 */
package com.torronix.develocity.artifactcache.obfuscated.http3;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.enterprise.agent.common.InvalidStateAccessException;

/**
 * Either wraps a successful value or failure that was created while performing an HTTP request
 * to a Develocity server.
 */
public final class RequestResult<T>  {

    public final RequestContext context;

    @Nullable
    private final RequestFailure failure;

    @Nullable
    private final T value;

    private RequestResult(
        RequestContext context,
        @Nullable RequestFailure failure,
        @Nullable T value
    ) {
        this.context = context;
        this.failure = failure;
        this.value = value;
    }

    public boolean isFailure() {
        return failure != null;
    }

    public T getValue() {
        // Only the value itself is checked, so a result built by ofValue with a null value also
        // throws here.
        if (value == null) {
            throw new InvalidStateAccessException();
        }

        return value;
    }

    public RequestFailure getFailure() {
        if (!isFailure()) {
            throw new InvalidStateAccessException();
        }

        return failure;
    }

    @Override
    public String toString() {
        return "DevelocityHttpRequestResult{"
            + "context=" + context
            + ", failure=" + failure
            + ", value=" + value
            + '}';
    }

    public static <T> RequestResult<T> ofValue(RequestContext context, T value) {
        return new RequestResult<>(context, null, value);
    }

    public static <T> RequestResult<T> ofFailure(RequestFailure failure) {
        // The context is taken from the failure so the result and its failure report the same
        // request.
        return new RequestResult<>(failure.context, failure, null);
    }
}
