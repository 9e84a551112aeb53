package com.torronix.develocity.artifactcache.obfuscated.http3;

/**
 * Reads data from an {@link HttpResponse2}.
 */
public interface ResponseReader<T> {
    /**
     * This may throw any exception, so callers must handle checked and unchecked failures alike.
     */
    T read(HttpResponse2 response) throws Exception;
}
