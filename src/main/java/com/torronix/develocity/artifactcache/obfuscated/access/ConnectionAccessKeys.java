/*
 * Offers at most one access key, for the host in the server settings, which are fetched from the
 * supplier on each call so changed settings are picked up without rebuilding this object. The key
 * itself comes from the token source, which each lookup and each host listing consults anew.
 */
package com.torronix.develocity.artifactcache.obfuscated.access;

import com.torronix.develocity.artifactcache.obfuscated.client.ServerSettings;
import com.torronix.develocity.artifactcache.obfuscated.mtls.TokenSource;
import com.torronix.develocity.artifactcache.obfuscated.time.WallClock;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

final class ConnectionAccessKeys implements AccessKeyRegistry {

    private final Supplier<ServerSettings> connectionSpecSupplier;
    private final TokenSource accessTokenProvider;

    ConnectionAccessKeys(Supplier<ServerSettings> supplier, WallClock clock) {
        this(supplier, TokenSource.create(clock));
    }

    ConnectionAccessKeys(Supplier<ServerSettings> supplier, TokenSource accessTokenProvider) {
        this.connectionSpecSupplier = supplier;
        this.accessTokenProvider = accessTokenProvider;
    }

    @Override
    public Optional<String> findAccessKeyForHost(String host) {
        ServerSettings spec = connectionSpecSupplier.get();
        // Hosts are compared with String.equals, so a differently cased host finds no key and the
        // token source is not consulted.
        return matchesHost(spec, host)
            ? accessTokenProvider.resolveToken(spec)
            : Optional.empty();
    }

    @Override
    public Set<String> getHosts() {
        ServerSettings spec = connectionSpecSupplier.get();
        // The configured host is listed only while a token resolves for it; otherwise the set is
        // empty.
        return accessTokenProvider.resolveToken(spec).isPresent()
            ? Collections.singleton(spec.address.getHost())
            : Collections.emptySet();
    }

    private static boolean matchesHost(ServerSettings spec, String host) {
        return spec.address.getHost().equals(host);
    }
}
