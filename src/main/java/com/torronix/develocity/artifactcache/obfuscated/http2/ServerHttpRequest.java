/*
 * Immutable carrier of everything needed to send one request: client configuration, destination,
 * method, an optional body and the reader that turns the response into a T.
 */
package com.torronix.develocity.artifactcache.obfuscated.http2;

import com.torronix.develocity.artifactcache.obfuscated.client.RequestAddress;
import com.torronix.develocity.artifactcache.obfuscated.http3.ResponseReader;
import java.util.Optional;

/**
 * A final object describing a HTTP request, with all the necessary configuration.
 */
public final class ServerHttpRequest<T> {

    public final ClientConfig config;
    public final RequestAddress destination;
    public final HttpMethod method;
    /**
     * Empty when the request carries no body.
     */
    public final Optional<RequestBody> body;
    public final ResponseReader<T> responseReader;

    public ServerHttpRequest(ClientConfig config, RequestAddress destination, HttpMethod method, Optional<RequestBody> body, ResponseReader<T> responseReader) {
        this.config = config;
        this.destination = destination;
        this.method = method;
        // Fields are stored as given; nothing here checks the body against method.mayHaveBody.
        this.body = body;
        this.responseReader = responseReader;
    }

    public enum HttpMethod {
        POST(true),
        GET(false);
        /**
         * Whether a request with this method may carry a body: POST may, GET may not.
         */
        public final boolean mayHaveBody;

        HttpMethod(boolean mayHaveBody) {
            this.mayHaveBody = mayHaveBody;
        }
    }

}
