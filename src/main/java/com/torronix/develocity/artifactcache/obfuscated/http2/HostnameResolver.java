/*
 * Looks up an optional string for a hostname; EMPTY_RESOLVER returns empty for every hostname.
 */
package com.torronix.develocity.artifactcache.obfuscated.http2;

import java.util.Optional;

public interface HostnameResolver {

    HostnameResolver EMPTY_RESOLVER = hostname -> Optional.empty();

    Optional<String> forHostname(String hostname);

}
