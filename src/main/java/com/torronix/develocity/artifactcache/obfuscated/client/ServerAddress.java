/*
 * Represents a Develocity server root, made of scheme, host and port, and resolves request
 * addresses below it. parseOrThrow and parseWithPrefix validate input through parseResult, which
 * accepts only http or https URLs that have a host and an empty or slash-only path; parse and of
 * skip those checks. resolve and resolvePath extend the held RequestAddress. Whether a server
 * counts as public depends on a system property override or a fixed host list.
 */
package com.torronix.develocity.artifactcache.obfuscated.client;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.enterprise.agent.common.InvalidStateAccessException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class ServerAddress {

    // Hosts that are always treated as public servers.
    public static final Set<String> PUBLIC_HOSTS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "scans.torronix.com",
                    "scans-in.torronix.com"
            ))
    );

    public static final String LEGACY_OVERRIDE_PROPERTY = "com.torronix.enterprise.server.publicOverride";
    public static final String OVERRIDE_PROPERTY = "develocity.server.publicOverride";

    private final RequestAddress address;

    private ServerAddress(RequestAddress address) {
        this.address = address;
    }

    /**
     * Builds the address with this instance as its server.
     */
    private ServerAddress(URI uri) {
        this.address = new RequestAddress(this, uri);
    }

    /**
     * Reads the system properties on every call, so a changed property takes effect at the next
     * call.
     */
    public boolean isPublic() {
        if (isPublicOverrideEnabled()) {
            return true;
        }
        return PUBLIC_HOSTS.contains(address.uri.getHost());
    }

    /**
     * The newer property wins whenever it is set, even to false, and the legacy one is read only
     * when the newer one is absent. parseBoolean yields false for null and for anything other than
     * a case-insensitive "true".
     */
    private static boolean isPublicOverrideEnabled() {
        final String property = System.getProperty(OVERRIDE_PROPERTY);
        if (property == null) {
            return Boolean.parseBoolean(System.getProperty(LEGACY_OVERRIDE_PROPERTY)); // NOSONAR
        } else {
            return Boolean.parseBoolean(property);
        }
    }

    public String getHost() {
        return address.uri.getHost();
    }

    public String getUrl() {
        return address.uri.toASCIIString();
    }

    public URI getUri() {
        return address.getUri();
    }

    /**
     * Parses the input string into a (valid) server address. This method can be lenient.
     * E.g. trailing '/' will be allowed.
     * If you want stricter validation, use {@link #parseOrThrow(String)}.
     */
    public static ServerAddress parse(String url) {
        // URI.create throws IllegalArgumentException on malformed syntax. No scheme, host or path
        // check is made here.
        return new ServerAddress(RequestAddress.fromUri(URI.create(url)));
    }

    public static ServerAddress of(URI uri) {
        return new ServerAddress(uri);
    }


    /**
     * Parses the input string into a (valid) server address. This method is more strict in parsing than
     * the {@link #parse(String)} method.
     */

    public static ServerAddress parseOrThrow(String url) {
        return parseWithPrefix(null, url);
    }


    /**
     * A null prefix leaves the message bare; otherwise the prefix is joined to it with a colon,
     * e.g. "Server: The Develocity server address ...".
     */
    public static ServerAddress parseWithPrefix(@Nullable String failureMessagePrefix, String url) {
        final ParseResult result = parseResult(url);
        if (result.isInvalid()) {
            final String message = failureMessagePrefix == null
                    ? result.getInvalidMessage() : (failureMessagePrefix + ": " + result.getInvalidMessage());
            throw new IllegalArgumentException(message);
        }
        return result.getParsed();
    }


    private static ParseResult parseResult(String input) {
        final URI uri;
        try {
            uri = new URI(input);
        } catch (URISyntaxException e) {
            return invalid(input);
        }

        final String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            return invalid(input);
        }

        final boolean isHttps = "https".equals(uri.getScheme());
        final boolean isHttp = "http".equals(uri.getScheme());
        if (!(isHttps || isHttp)) {
            return invalid(input);
        }

        // A URI with a host is hierarchical, so its path is non-null here.
        String path = uri.getPath();
        if (!path.isEmpty() && !path.equals("/")) {
            return new ParseResult("The Develocity server address '" + input + "' value should not contain a path component", null);
        }

        URI rootUri;
        try {
            rootUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }

        ServerAddress server = new ServerAddress(RequestAddress.fromUri(rootUri));
        return new ParseResult(null, server);
    }

    private static ParseResult invalid(String url) {
        return new ParseResult("The Develocity server address '" + url + "' is not a well-formed HTTP(S) URL.", null);
    }


    public RequestAddress resolve(String unsafeBase, String... pathSegments) {
        return address.addUnsafePath(unsafeBase, pathSegments);
    }

    /**
     * Each argument is split on slashes before encoding, so "a/b" becomes two segments and its
     * slash stays a separator. A leading slash, as in "/a", gives an empty first segment; it
     * encodes to a leading slash that withPath strips. With no arguments, this server's own
     * address is returned.
     */
    public RequestAddress resolvePath(String... pathSegments) {
        if (pathSegments.length == 0) {
            return address;
        }
        String[] segments = Arrays.stream(pathSegments)
                .flatMap(s -> Arrays.stream(s.split("/")))
                .collect(Collectors.toList()).toArray(new String[0]);
        return address.addPathSegments(segments);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerAddress other = (ServerAddress) o;
        return address.equals(other.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address);

    }

    @Override
    public String toString() {
        return "DevelocityServerAddress{" + getUrl() + '}';
    }

    /**
     * Holds either a message or a parsed server. Validity depends on parsed alone, and each getter
     * throws InvalidStateAccessException when its side is absent.
     */
    public static final class ParseResult {
        @Nullable
        private final String message;

        @Nullable
        private final ServerAddress parsed;

        private ParseResult(@Nullable String invalidMessage, @Nullable ServerAddress parsed) {
            this.message = invalidMessage;
            this.parsed = parsed;
        }

        public boolean isInvalid() {
            return parsed == null;
        }

        public ServerAddress getParsed() {
            if (isInvalid()) {
                throw new InvalidStateAccessException();
            }
            return parsed;
        }

        private String getInvalidMessage() {
            if (message == null) {
                throw new InvalidStateAccessException();
            }
            return message;
        }

        @Override
        public String toString() {
            return "ParseResult{" +
                    "invalidMessage='" + message + '\'' +
                    ", parsed=" + parsed +
                    '}';
        }
    }

    /**
     * Returns -1 when the URI has no explicit port, as URI.getPort does.
     */
    public int getPort() {
        return address.uri.getPort();
    }

}
