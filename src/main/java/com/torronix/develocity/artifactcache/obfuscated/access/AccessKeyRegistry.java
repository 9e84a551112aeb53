package com.torronix.develocity.artifactcache.obfuscated.access;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

/**
 * Provides access keys for Develocity hosts.
 */
public interface AccessKeyRegistry {

    /**
     * Provides no access key
     */
    AccessKeyRegistry EMPTY = new AccessKeyRegistry() {
        @Override
        public Optional<String> findAccessKeyForHost(String host) {
            return Optional.empty();
        }

        @Override
        public Set<String> getHosts() {
            return Collections.emptySet();
        }
    };

    /**
     * Returns the configured access key for the provided server host.
     * <p>
     * If an {@code override} access key is provided, it will be returned.
     */
    default Optional<String> findAccessKey(String host, @Nullable String override) {
        // Only a non-null, non-empty override replaces the lookup; an empty one falls back to the
        // host. A whitespace-only override is not trimmed and is returned as is.
        if (AccessKeyParser.isValidAccessKey(override)) {
            return Optional.of(override);
        }

        return findAccessKeyForHost(host);
    }

    /**
     * Returns the configured access key for a provided server host.
     */
    Optional<String> findAccessKeyForHost(String host);

    /**
     * Returns all the hosts that come configured with an access key.
     */
    Set<String> getHosts();

}
