/*
 * Serves access keys from a fixed host-to-key map given at construction, which must not be null.
 */
package com.torronix.develocity.artifactcache.obfuscated.access;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

final class StaticAccessKeys implements AccessKeyRegistry {

    private final Map<String, String> keysByHost;

    StaticAccessKeys(Map<String, String> keysByHost) {
        this.keysByHost = Objects.requireNonNull(keysByHost);
    }

    @Override
    public Optional<String> findAccessKeyForHost(String host) {
        return Optional.ofNullable(keysByHost.get(host));
    }

    @Override
    public Set<String> getHosts() {
        Set<String> hosts = keysByHost.keySet();
        // A non-empty key set is copied into a TreeSet, so hosts come back sorted and detached
        // from the map; an empty one is returned as the map's own view.
        return hosts.isEmpty() ? hosts : new TreeSet<>(hosts);
    }
}
