/*
 * Enumerates the three proxy protocols, each carrying its scheme name, default port, the names of
 * the standard JVM proxy system properties and three ProxyProperties sets of application-prefixed
 * names. ProxyResolver reads the standard names in resolveProxy and the prefixed sets in
 * resolveProxiesFor; this enum only stores names and never reads a property itself.
 */
package com.torronix.develocity.artifactcache.obfuscated.http2;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import java.util.Optional;

public enum Protocol {
    /**
     * HTTP and HTTPS each pass their own scheme to the ProxyProperties factories, so every
     * protocol gets a separate set of prefixed names per application.
     */
    HTTP("http", 80, "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword", "http.nonProxyHosts",
            ProxyProperties.forHttp(ProxyProperties.Application.DEVELOCITY),
            ProxyProperties.forHttp(ProxyProperties.Application.DEVELOCITY_SERVER),
            ProxyProperties.forHttp(ProxyProperties.Application.DEVELOCITY_BUILDCACHE)
    ),
    HTTPS("https", 443, "https.proxyHost", "https.proxyPort", "https.proxyUser", "https.proxyPassword", "https.nonProxyHosts",
            ProxyProperties.forHttps(ProxyProperties.Application.DEVELOCITY),
            ProxyProperties.forHttps(ProxyProperties.Application.DEVELOCITY_SERVER),
            ProxyProperties.forHttps(ProxyProperties.Application.DEVELOCITY_BUILDCACHE)
    ),
    /**
     * SOCKS passes null for the non-proxy-hosts property, so getNonProxyHostsProperty is empty and
     * ProxyResolver resolves no exclusion list for it; its ProxyProperties leave those names null
     * too.
     */
    SOCKS("socks", 1080, "socksProxyHost", "socksProxyPort", "java.net.socks.username", "java.net.socks.password", null,
            ProxyProperties.forSocks(ProxyProperties.Application.DEVELOCITY),
            ProxyProperties.forSocks(ProxyProperties.Application.DEVELOCITY_SERVER),
            ProxyProperties.forSocks(ProxyProperties.Application.DEVELOCITY_BUILDCACHE)
    );


    private final String name;
    private final int defaultPort;
    private final String hostProperty;
    private final String portProperty;
    private final String userProperty;
    private final String passwordProperty;

    @Nullable
    private final String nonProxyHostsProperty;

    private final ProxyProperties develocityProxyProperties;
    private final ProxyProperties develocityServerProxyProperties;
    private final ProxyProperties develocityBuildCacheProxyProperties;

    /**
     * Arguments run host, port, user, password and non-proxy-hosts property names, then the
     * ProxyProperties for the plain, server and build-cache prefixes.
     */
    Protocol(String name, int defaultPort, String proxyHostSystemPropertyName, String proxyPortSystemPropertyName,
             String proxyUserSystemPropertyName, String proxyPasswordSystemPropertyName, @Nullable String proxyNonProxyHostSystemPropertyName,
             ProxyProperties develocityProxyProperties,
             ProxyProperties develocityServerProxyProperties,
             ProxyProperties develocityBuildCacheProxyProperties
    ) {
        this.name = name;
        this.defaultPort = defaultPort;
        this.hostProperty = proxyHostSystemPropertyName;
        this.portProperty = proxyPortSystemPropertyName;
        this.userProperty = proxyUserSystemPropertyName;
        this.passwordProperty = proxyPasswordSystemPropertyName;
        this.nonProxyHostsProperty = proxyNonProxyHostSystemPropertyName;
        this.develocityProxyProperties = develocityProxyProperties;
        this.develocityServerProxyProperties = develocityServerProxyProperties;
        this.develocityBuildCacheProxyProperties = develocityBuildCacheProxyProperties;
    }

    /**
     * Compared with ProxyConfiguration.protocol; isSocks needs exactly "socks".
     */
    public String getName() {
        return name;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public String getHostProperty() {
        return hostProperty;
    }

    public String getPortProperty() {
        return portProperty;
    }

    public String getUserProperty() {
        return userProperty;
    }

    public String getPasswordProperty() {
        return passwordProperty;
    }

    /**
     * Empty only for SOCKS; wrapping the nullable field lets callers branch with isPresent instead
     * of null checks.
     */
    public Optional<String> getNonProxyHostsProperty() {
        return Optional.ofNullable(nonProxyHostsProperty);
    }

    /**
     * Tried first by ProxyResolver.resolveProxiesFor; a proxy found through these names stops the
     * server and build-cache lookups for this protocol.
     */
    public ProxyProperties getDevelocityProxyProperties() {
        return develocityProxyProperties;
    }

    public ProxyProperties getDevelocityServerProxyProperties() {
        return develocityServerProxyProperties;
    }

    public ProxyProperties getDevelocityBuildCacheProxyProperties() {
        return develocityBuildCacheProxyProperties;
    }

}
