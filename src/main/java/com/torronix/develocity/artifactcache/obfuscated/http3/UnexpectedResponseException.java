/*
 * Unchecked exception carrying an UnexpectedResponse so code that catches it can read the status
 * and headers; it sets no message or cause.
 */
package com.torronix.develocity.artifactcache.obfuscated.http3;

public final class UnexpectedResponseException extends RuntimeException {

    private final UnexpectedResponse unexpectedResponse;

    public UnexpectedResponseException(UnexpectedResponse unexpectedResponse) {
        this.unexpectedResponse = unexpectedResponse;
    }

    public UnexpectedResponse getUnexpectedResponse() {
        return unexpectedResponse;
    }
}
