/*
 * Pairs a payload with its content type and an optional content encoding; the two-argument
 * constructor leaves the encoding empty.
 */
package com.torronix.develocity.artifactcache.obfuscated.http2;

import java.util.Optional;

public final class RequestBody {
    public final String contentType;
    public final Optional<String> contentEncoding;
    public final Payload payload;

    public RequestBody(String contentType, Payload payload) {
        this.contentType = contentType;
        this.payload = payload;
        this.contentEncoding = Optional.empty();
    }

    public RequestBody(String contentType, String contentEncoding, Payload payload) {
        this.contentType = contentType;
        // Optional.of throws NullPointerException on null, so callers without an encoding must use
        // the other constructor.
        this.contentEncoding = Optional.of(contentEncoding);
        this.payload = payload;
    }
}
