/*
 * Pairs a server address with a full request URI and derives new addresses by appending encoded
 * path segments to the current path. fromUri splits a URI into its scheme-host-port root, which
 * becomes the server, and returns that server's own address when nothing lies beyond the root.
 * Derived addresses keep the same server, scheme, host, port and query, and drop user info and
 * fragment. Equality looks only at the URI, not at the server.
 */
package com.torronix.develocity.artifactcache.obfuscated.client;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringJoiner;

public final class RequestAddress {

    public final ServerAddress server;
    public final URI uri;

    RequestAddress(ServerAddress server, URI uri) {
        this.server = server;
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    public static RequestAddress fromUri(URI uri) {
        URI rootUri;
        try {
            rootUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        URI fullUri;
        try {
            fullUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        ServerAddress serverAddress = ServerAddress.of(rootUri);
        if (rootUri.equals(fullUri)) {
            return serverAddress.resolvePath();
        } else {
            return new RequestAddress(serverAddress, uri);
        }
    }

    public String toAsciiString() {
        return uri.toASCIIString();
    }

    /**
     * unsafeBase is appended as given, with no encoding. Only the segments go through UrlEncoder,
     * and they are joined to the base with a slash.
     */
    public RequestAddress addUnsafePath(String unsafeBase, String... pathSegments) {
        try {
            if (pathSegments.length == 0) {
                return withPath(unsafeBase);
            } else {
                return withPath(unsafeBase + "/" + encodePath(pathSegments));
            }
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Failed to create URL from " + this + ": " + unsafeBase + " & " + Arrays.toString(pathSegments), e);
        }
    }


    public RequestAddress addPathSegments(String... pathSegments) {
        try {
            return withPath(encodePath(pathSegments));
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Failed to create URL from " + this + ": " + Arrays.toString(pathSegments), e);
        }
    }

    /**
     * Strips one leading slash from path and makes sure the base ends with one, so base /cache
     * plus /x gives /cache/x rather than /cache//x. A null base path becomes the root.
     */
    private RequestAddress withPath(String path) throws URISyntaxException {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String basePath = uri.getPath();
        if (basePath == null) {
            basePath = "/";
        }
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }
        String fullPath = basePath + path;
        URI newUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), fullPath, uri.getQuery(), null);
        return new RequestAddress(server, newUri);
    }

    /**
     * Each segment is encoded on its own and the results are joined by slashes, so a slash inside
     * a segment goes to the encoder rather than acting as a separator.
     */
    private static String encodePath(String[] pathSegments) {
        if (pathSegments.length == 1) {
            return UrlEncoder.encode(pathSegments[0]);
        }
        StringJoiner joiner = new StringJoiner("/");
        for (String segment : pathSegments) {
            joiner.add(UrlEncoder.encode(segment));
        }
        return joiner.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RequestAddress other = (RequestAddress) o;
        return uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri);
    }

}
