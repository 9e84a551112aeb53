package com.torronix.develocity.artifactcache.obfuscated.http3;

/**
 * An IOException that occurred while accessing an {@link ServerHttpResponse}'s body stream.
 */
public final class ResponseIoException extends RuntimeException {

    public ResponseIoException(Exception cause) {
        super(cause);
    }

    /**
     * The only constructor takes an Exception, so this cast cannot fail.
     */
    public Exception getCauseException() {
        return (Exception) super.getCause();
    }

    @Override
    public Throwable getCause() {
        return getCauseException();
    }
}
