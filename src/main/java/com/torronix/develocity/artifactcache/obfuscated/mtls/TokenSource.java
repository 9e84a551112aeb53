/*
 * Public entry point that resolves an optional access token for a server; create wires a caching
 * source over a cached, signed-token fetcher that uses the given clock.
 */
package com.torronix.develocity.artifactcache.obfuscated.mtls;

import com.torronix.develocity.artifactcache.obfuscated.client.ServerSettings;
import com.torronix.develocity.artifactcache.obfuscated.time.WallClock;

import java.util.Optional;

@FunctionalInterface
public interface TokenSource {
    Optional<String> resolveToken(ServerSettings connectionSpec);

    static TokenSource create(WallClock clock) {
        return new CachingTokenSource(() -> CachedTokenFetcher.create(clock));
    }
}
