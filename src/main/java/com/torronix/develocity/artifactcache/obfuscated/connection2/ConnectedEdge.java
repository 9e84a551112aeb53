package com.torronix.develocity.artifactcache.obfuscated.connection2;

import com.torronix.develocity.artifactcache.obfuscated.client.RequestAddress;
import com.torronix.develocity.artifactcache.obfuscated.result.Edge;

/**
 * Pairs an edge with the {@link RequestAddress} to use for it.
 */
public record ConnectedEdge(
    Edge edge,
    RequestAddress address
) {
}
