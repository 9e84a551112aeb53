/*
 * Narrows AutoCloseable so close can throw only the unchecked ArtifactCacheException.
 */
package com.torronix.develocity.artifactcache.cli.exception;

public interface ArtifactCacheResource extends AutoCloseable {

    @Override
    void close() throws ArtifactCacheException;
}
