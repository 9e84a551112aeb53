package com.torronix.develocity.artifactcache.obfuscated.http3;

/**
 * Reads data from an {@link ServerHttpResponse}.
 */
public interface ResponseReader<T> {
    /**
     * This may throw any exception, so callers must handle checked and unchecked failures alike.
     */
    T read(ServerHttpResponse response) throws Exception;
}
