/*
 * Builds the list of proxy configurations from property lookups, preferring application-prefixed
 * settings and falling back to the standard JVM proxy properties only when none of those is set.
 * resolveProxies walks HTTP, HTTPS and SOCKS through resolveProxiesFor, which tries the prefixed
 * names from ProxyProperties via the supplied resolver and then the environment; if every protocol
 * comes back empty, resolveAllProxies reads the plain names from Protocol. Ports go through
 * parsePort, and every returned list is unmodifiable.
 */
package com.torronix.develocity.artifactcache.obfuscated.http2;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.exception.Strings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

public final class ProxyResolver {

    /**
     * Up to six entries can come from the prefixed settings, at most two per protocol, in HTTP,
     * HTTPS, SOCKS order.
     */
    public static List<ProxyConfiguration> resolveProxies(Function<String, String> systemPropertyResolver) {
        List<ProxyConfiguration> proxies = new ArrayList<>();
        proxies.addAll(resolveProxiesFor(Protocol.HTTP, systemPropertyResolver));
        proxies.addAll(resolveProxiesFor(Protocol.HTTPS, systemPropertyResolver));
        proxies.addAll(resolveProxiesFor(Protocol.SOCKS, systemPropertyResolver));

        // The fallback is all-or-nothing: one prefixed proxy for any protocol suppresses every
        // standard JVM proxy property, including those of other protocols.
        if (proxies.isEmpty()) {
            proxies = resolveAllProxies(systemPropertyResolver);
        }
        return Collections.unmodifiableList(proxies);
    }


    /**
     * Takes every proxy the standard properties define, using a filter that accepts everything.
     */
    public static List<ProxyConfiguration> resolveAllProxies(Function<String, String> systemPropertyResolver) {
        return resolveProxies(systemPropertyResolver, ignored -> true);
    }

    public static List<ProxyConfiguration> resolveProxies(Function<String, String> systemPropertyResolver, Predicate<ProxyConfiguration> proxyFilter) {
        List<ProxyConfiguration> proxies = new ArrayList<>();
        for (Protocol protocol : Protocol.values()) {
            ProxyConfiguration proxy = resolveProxy(protocol, systemPropertyResolver);
            // A protocol with no host yields null and is skipped before the filter runs, so the
            // filter never sees null.
            if (proxy != null && proxyFilter.test(proxy)) {
                proxies.add(proxy);
            }
        }
        return Collections.unmodifiableList(proxies);
    }


    @Nullable
    private static ProxyConfiguration resolveProxy(Protocol protocol, Function<String, String> systemPropertyResolver) {
        String protocolName = protocol.getName();
        String proxyHostName = systemPropertyResolver.apply(protocol.getHostProperty());
        // A blank host means no proxy for this protocol; user and password are passed on exactly
        // as the resolver returns them.
        return Strings.isBlank(proxyHostName)
                ? null
                : new ProxyConfiguration(protocolName,
                proxyHostName,
                parsePort(systemPropertyResolver.apply(protocol.getPortProperty()), protocol.getDefaultPort()),
                systemPropertyResolver.apply(protocol.getUserProperty()),
                systemPropertyResolver.apply(protocol.getPasswordProperty()),
                resolveNonProxyHosts(protocol, systemPropertyResolver));
    }

    private static List<ProxyConfiguration> resolveProxiesFor(Protocol proxyProtocol, Function<String, String> systemPropertyResolver) {
        // Look for any Develocity system properties
        Optional<ProxyConfiguration> ourProxy = resolveDevelocityProxy(proxyProtocol, proxyProtocol.getDevelocityProxyProperties(), systemPropertyResolver);
        // A proxy under the plain prefix returns alone, so the server and build-cache prefixes for
        // the same protocol are not consulted.
        if (ourProxy.isPresent()) {
            // They take precedence over anything else
            return Collections.singletonList(ourProxy.get());
        }

        // Look for Develocity/develocity.server.{protocol} system properties
        List<ProxyConfiguration> proxies = new ArrayList<>();
        // Server and build-cache settings are independent; when both define a host the protocol
        // contributes two entries, server first.
        resolveDevelocityProxy(proxyProtocol, proxyProtocol.getDevelocityServerProxyProperties(), systemPropertyResolver).ifPresent(proxies::add);

        // Look for Develocity/develocity.buildcache.{protocol} system properties
        resolveDevelocityProxy(proxyProtocol, proxyProtocol.getDevelocityBuildCacheProxyProperties(), systemPropertyResolver).ifPresent(proxies::add);

        return proxies;
    }

    /**
     * Each field is looked up through the resolver first and then via System.getenv, so
     * environment variables are read directly and not through the supplied function; a host found
     * only in the environment still combines with a port set as a property.
     */
    private static Optional<ProxyConfiguration> resolveDevelocityProxy(Protocol proxyProtocol, ProxyProperties develocityProxyProperties, Function<String, String> systemPropertyResolver) {
        String host = systemPropertyResolver.apply(develocityProxyProperties.getHostProperty());
        if (Strings.isBlank(host)) {
            host = System.getenv(develocityProxyProperties.getHostEnvVar());
        }
        // Host is required to be considered
        if (Strings.isNotBlank(host)) {
            String port = systemPropertyResolver.apply(develocityProxyProperties.getPortProperty());
            if (Strings.isBlank(port)) {
                port = System.getenv(develocityProxyProperties.getPortEnvVar());
            }
            String user = systemPropertyResolver.apply(develocityProxyProperties.getUserProperty());
            if (Strings.isBlank(user)) {
                user = System.getenv(develocityProxyProperties.getUserEnvVar());
            }
            String password = systemPropertyResolver.apply(develocityProxyProperties.getPasswordProperty());
            if (Strings.isBlank(password)) {
                password = System.getenv(develocityProxyProperties.getPasswordEnvVar());
            }
            // Unlike the other fields, the environment is tried only when the resolver returns
            // null: Optional.map turns null into empty, but a blank string is kept as is.
            String nonProxyHosts = develocityProxyProperties.getNonProxyHostsProperty().map(systemPropertyResolver)
                    .orElseGet(() -> develocityProxyProperties.getNonProxyHostsEnvVar().map(System::getenv).orElse(null));
            // The Application is recorded on the configuration, which the standard-property path
            // in resolveProxy does not pass.
            return Optional.of(new ProxyConfiguration(proxyProtocol.getName(), host, parsePort(port, proxyProtocol.getDefaultPort()), user, password, nonProxyHosts, develocityProxyProperties.getApplication()));
        }
        return Optional.empty();
    }

    /**
     * Example: for HTTPS with https.nonProxyHosts unset and http.nonProxyHosts set to localhost,
     * the result is localhost; for SOCKS the result is null.
     */
    @Nullable
    private static String resolveNonProxyHosts(Protocol proxyProtocol, Function<String, String> systemPropertyResolver) {
        // Some non-proxy host patterns choose to look at the http.nonProxyHosts system property
        if (proxyProtocol.getNonProxyHostsProperty().isPresent()) {
            // The https.nonProxyHosts system property takes precedence but defaults to value of http.nonProxyHosts case when not set
            if (proxyProtocol == Protocol.HTTPS) {
                String nonProxyHostsForHttps = systemPropertyResolver.apply(proxyProtocol.getNonProxyHostsProperty().get());
                if (Strings.isBlank(nonProxyHostsForHttps) && Protocol.HTTP.getNonProxyHostsProperty().isPresent()) {
                    return systemPropertyResolver.apply(Protocol.HTTP.getNonProxyHostsProperty().get());
                } else {
                    return nonProxyHostsForHttps;
                }
            } else {
                return systemPropertyResolver.apply(proxyProtocol.getNonProxyHostsProperty().get());
            }
        } else {
            return null;
        }
    }

    /**
     * Blank or unparseable strings give the default: abc, or 99999999999 (beyond int range, so
     * parseInt throws), with HTTPS yields 443, while 8443 yields 8443.
     */
    private static int parsePort(@Nullable String proxyPortString, int defaultPort) {
        Integer port;
        if (Strings.isBlank(proxyPortString)) {
            port = defaultPort;
        } else {
            try {
                port = Integer.parseInt(proxyPortString);
            } catch (NumberFormatException e) {
                port = defaultPort;
            }
        }
        return port;
    }

}
