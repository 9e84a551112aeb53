/*
 * Immutable description of a network endpoint: host, port, protocol and optional credentials. Two
 * endpoints are equal only when all five fields match, so the same address with different
 * credentials counts as a different endpoint.
 */
package com.torronix.develocity.artifactcache.obfuscated.connection;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.Objects;

public class Endpoint {

    private final String host;
    private final int port;
    private final String protocol;
    /**
     * Username and password may be null for an endpoint without credentials.
     */
    private final @Nullable String username;
    private final @Nullable String password;

    public Endpoint(String host, int port, String protocol, @Nullable String username, @Nullable String password) {
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public @Nullable String getUsername() {
        return username;
    }

    public @Nullable String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Endpoint endpoint = (Endpoint) o;
        // Port is compared first as a cheap primitive check. Objects.equals treats two null
        // credentials as equal.
        return port == endpoint.port &&
                Objects.equals(host, endpoint.host) &&
                Objects.equals(protocol, endpoint.protocol) &&
                Objects.equals(username, endpoint.username) &&
                Objects.equals(password, endpoint.password);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields equals compares, so equal endpoints share a hash code.
        return Objects.hash(host, port, protocol, username, password);
    }

}
