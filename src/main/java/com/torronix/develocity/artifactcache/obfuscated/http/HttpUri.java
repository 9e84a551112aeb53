/*
 * Wraps a java.net.URI whose scheme is checked to be http or https, in any letter case. Instances
 * come from a string, which is also the Jackson creator, or from a URI. They serialize back to
 * JSON as the ASCII form, and they compare by the underlying URI.
 */
package com.torronix.develocity.artifactcache.obfuscated.http;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.net.URI;

public final class HttpUri {

    private final URI uri;

    private HttpUri(URI uri) {
        this.uri = uri;
    }

    @JsonCreator
    public static HttpUri of(String httpUri) throws IllegalArgumentException {
        return fromUri(URI.create(httpUri));
    }

    public static HttpUri fromUri(URI uri) throws IllegalArgumentException {
        String scheme = uri.getScheme();
        if (scheme == null) {
            throw new IllegalArgumentException("URI '" + uri + "' has no scheme");
        } else if (!scheme.equalsIgnoreCase("http")
            && !scheme.equalsIgnoreCase("https")) {
            throw new IllegalArgumentException("URI '" + uri + "' is not a HTTP URI");
        }
        return new HttpUri(uri);
    }

    public URI getUri() {
        return uri;
    }

    @JsonValue
    public String asString() {
        // ASCII form percent-encodes non-ASCII characters, so the JSON value is always plain
        // ASCII.
        return uri.toASCIIString();
    }

    @Override
    public String toString() {
        return "HttpUri{" + uri + '}';
    }

    /**
     * In case of {@link URI#getPort()} being -1, returns the default port for http or https.
     */
    public int effectivePort() {
        int port = uri.getPort();
        if (port == -1) {
            return uri.getScheme().equalsIgnoreCase("https") ? 443 : 80;
        }
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HttpUri)) {
            return false;
        }
        HttpUri other = (HttpUri) o;
        // Delegates to URI equality, so two URIs differing only in scheme or host letter case
        // compare equal.
        return uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

}
