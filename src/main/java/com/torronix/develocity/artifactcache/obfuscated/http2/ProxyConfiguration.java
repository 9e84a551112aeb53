/*
 * Holds one proxy setting and decides whether it should carry a request, and for which
 * application. The constructors store the fields as given and parse the raw exclusion string into
 * NonProxyHosts, a list of compiled patterns that also keeps that string as its source. appliesTo
 * joins the protocol check with those patterns, while isForBuildCache and isForServer read only
 * the application. equals and hashCode cover every field, with exclusions compared by pattern text
 * rather than by source.
 */
package com.torronix.develocity.artifactcache.obfuscated.http2;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.exception.Strings;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public final class ProxyConfiguration {

    /**
     * appliesTo compares this with the requested protocol ignoring case, but isSocks compares it
     * exactly with Protocol.SOCKS's name.
     */
    public final String protocol;
    public final String host;
    public final int port;
    @Nullable
    public final String username;
    @Nullable
    public final String password;
    @Nullable
    public final NonProxyHosts nonProxyHosts;
    /**
     * Decides isForBuildCache and isForServer, and has no effect on appliesTo.
     */
    public final ProxyProperties.Application application;

    /**
     * Defaults the application to DEVELOCITY, which counts for both the build cache and the
     * server.
     */
    public ProxyConfiguration(String protocol, String host, int port, @Nullable String username, @Nullable String password, @Nullable String nonProxyHosts) {
        this(protocol, host, port, username, password, nonProxyHosts, ProxyProperties.Application.DEVELOCITY);
    }

    public ProxyConfiguration(String protocol, String host, int port, @Nullable String username, @Nullable String password, @Nullable String nonProxyHosts, ProxyProperties.Application application) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        // parse always returns an instance, even for null or blank input.
        this.nonProxyHosts = NonProxyHosts.parse(nonProxyHosts);
        this.application = application;
    }

    public boolean isSocks() {
        // The check is case-sensitive, so a SOCKS protocol stored in a different case from
        // Protocol.SOCKS's name is handled like any other protocol.
        return Protocol.SOCKS.getName().equals(this.protocol);
    }

    public boolean appliesTo(URL url) {
        // Only the URL's protocol and host count; its port and path play no part.
        return appliesTo(url.getProtocol(), url.getHost());
    }

    /**
     * A SOCKS proxy applies to every URL, whatever its protocol or host. Any other proxy needs a
     * case-insensitive protocol match and a host that matches no exclusion pattern.
     */
    public boolean appliesTo(String protocol, String host) {
        // Example: protocol "http" with exclusions "localhost|*.internal" gives true for ("HTTP",
        // "repo.example.com"). It gives false for ("http", "db.internal") because
        // ".*\Q.internal\E" matches, and false for ("https", any host).
        return isSocks() || (this.protocol.equalsIgnoreCase(protocol) && nonProxyHosts != null && nonProxyHosts.allows(host));
    }

    public boolean isForBuildCache() {
        // DEVELOCITY counts for both, so a configuration built with the six-argument constructor
        // answers true here and in isForServer.
        return application == ProxyProperties.Application.DEVELOCITY || application == ProxyProperties.Application.DEVELOCITY_BUILDCACHE;
    }

    public boolean isForServer() {
        return application == ProxyProperties.Application.DEVELOCITY || application == ProxyProperties.Application.DEVELOCITY_SERVER;
    }

    public static final class NonProxyHosts {
        private final List<Pattern> patterns;

        @Nullable
        private final String source;

        private NonProxyHosts(List<Pattern> patterns, @Nullable String source) {
            this.patterns = patterns;
            this.source = source;
        }

        /**
         * Entries are separated by '|'. Blank or null input yields no patterns, so every host is
         * allowed.
         */
        public static NonProxyHosts parse(@Nullable String nonProxyHostsString) {
            // The null or blank input is kept as the source, so getSource and toString give it
            // back unchanged.
            if (Strings.isBlank(nonProxyHostsString)) {
                return new NonProxyHosts(Collections.emptyList(), nonProxyHostsString);
            }

            List<Pattern> newPatterns = new ArrayList<>();
            // split drops trailing empty strings, so "a|b|" yields two patterns, while "a||b" also
            // yields an exact pattern for the empty host. Entries are not trimmed, so " b" matches
            // only a host that starts with a space.
            for (String nonProxyHost : nonProxyHostsString.split("\\|")) {
                Pattern pattern = toPattern(nonProxyHost);
                newPatterns.add(pattern);
            }
            return new NonProxyHosts(newPatterns, nonProxyHostsString);
        }

        /**
         * A leading '*' matches any prefix and a trailing '*' any suffix; otherwise the whole
         * entry must match exactly. The rest is quoted, so "*.example.com" becomes
         * ".*\Q.example.com\E". When both ends have a star, only the leading one acts as a
         * wildcard.
         */
        private static Pattern toPattern(String nonProxyHost) {
            // A lone "*" becomes ".*" followed by an empty quote, which excludes every host. A
            // trailing star works the other way: "10.0.*" becomes "\Q10.0.\E.*".
            if (nonProxyHost.startsWith("*")) {
                return Pattern.compile(".*" + Pattern.quote(nonProxyHost.substring(1)));
            } else if (nonProxyHost.endsWith("*")) {
                return Pattern.compile(Pattern.quote(nonProxyHost.substring(0, nonProxyHost.length() - 1)) + ".*");
            } else {
                return Pattern.compile(Pattern.quote(nonProxyHost));
            }
        }

        /**
         * Returns false as soon as the host matches any exclusion pattern. Matching is
         * case-sensitive.
         */
        public boolean allows(String host) {
            for (Pattern pattern : patterns) {
                if (pattern.matcher(host).matches()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            NonProxyHosts that = (NonProxyHosts) o;

            // Sources are ignored here, so null and blank input, which both give an empty list,
            // compare equal.
            return patternSources().equals(that.patternSources());
        }

        @Override
        public int hashCode() {
            return patternSources().hashCode();
        }

        /**
         * Pattern has no value equality, so patterns are compared by their source text.
         */
        private List<String> patternSources() {
            return patterns.stream().map(Pattern::pattern).toList();
        }

        @Nullable
        public String getSource() {
            return source;
        }

        @Override
        public String toString() {
            // Null when the proxy was parsed from null input.
            return getSource();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ProxyConfiguration proxy = (ProxyConfiguration) o;

        // Every field takes part, including the password, so two configurations that differ only
        // in credentials are unequal.
        if (this.port != proxy.port) {
            return false;
        }
        if (!Objects.equals(this.protocol, proxy.protocol)) {
            return false;
        }
        if (!Objects.equals(this.host, proxy.host)) {
            return false;
        }
        if (!Objects.equals(this.username, proxy.username)) {
            return false;
        }
        if (!Objects.equals(this.password, proxy.password)) {
            return false;
        }
        if (!Objects.equals(this.application, proxy.application)) {
            return false;
        }

        return Objects.equals(this.nonProxyHosts, proxy.nonProxyHosts);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, and NonProxyHosts hashes its pattern texts,
        // so equal configurations give equal hashes.
        return Objects.hash(this.protocol, this.host, this.port, this.username, this.password, this.nonProxyHosts, this.application);
    }
}
