/*
 * Bundles a server address with its connection settings: access key, project, and the public and
 * edge-discovery flags, plus the resolved proxy, trust, header and mTLS options. The constructor
 * passes the raw proxy and mTLS lists to ResolvedSettings. ResolvedSettings splits the proxies by
 * purpose and picks the first primary and first secondary mTLS configuration. Instances are
 * compared by value.
 */
package com.torronix.develocity.artifactcache.obfuscated.client;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.tls.MtlsConfiguration;
import com.torronix.develocity.artifactcache.obfuscated.http2.ProxyConfiguration;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class ServerSettings {
    public final ServerAddress address;
    public final ResolvedSettings settings;
    public final boolean publicServer;
    public final @Nullable String accessKey;
    public final @Nullable ProjectId projectIdentifier;
    public final boolean edgeDiscovery;


    public ServerSettings(ServerAddress address, List<ProxyConfiguration> proxies, boolean httpsRequiresTrust,
                          boolean publicServer, UserSpecifiedHeaders userSpecifiedHeaders,
                          @Nullable String accessKey,
                          @Nullable ProjectId projectIdentifier, boolean edgeDiscovery,
                          List<MtlsConfiguration> contexts) {
        this.address = address;
        // Only the filtered results of proxies and contexts are kept, not the lists passed in.
        this.settings = new ResolvedSettings(proxies, httpsRequiresTrust, userSpecifiedHeaders, contexts);
        this.publicServer = publicServer;
        this.accessKey = accessKey;
        this.projectIdentifier = projectIdentifier;
        this.edgeDiscovery = edgeDiscovery;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerSettings other = (ServerSettings) o;
        // Compares every field, including edgeDiscovery.
        return publicServer == other.publicServer
               && Objects.equals(address, other.address)
               && Objects.equals(settings, other.settings)
               && Objects.equals(accessKey, other.accessKey)
               && Objects.equals(projectIdentifier, other.projectIdentifier)
               && edgeDiscovery == other.edgeDiscovery;
    }

    @Override
    public int hashCode() {
        // edgeDiscovery is left out of the hash. Equal objects still hash alike, because the hash
        // uses a subset of the fields compared in equals.
        return Objects.hash(address, settings, publicServer, accessKey, projectIdentifier);
    }

    public static class ResolvedSettings {
        public final List<ProxyConfiguration> serverProxies;
        public final List<ProxyConfiguration> buildCacheProxies;
        public final boolean httpsRequiresTrust;
        public final UserSpecifiedHeaders userSpecifiedHeaders;
        public final Optional<MtlsConfiguration> primaryContext;
        public final Optional<MtlsConfiguration> secondaryContext;

        public ResolvedSettings(List<ProxyConfiguration> proxies, boolean httpsRequiresTrust,
                                UserSpecifiedHeaders userSpecifiedHeaders, List<MtlsConfiguration> contexts) {
            // The two proxy filters are independent, so a proxy may land in both lists or in
            // neither.
            this.serverProxies = proxies.stream().filter(ProxyConfiguration::isForServer).collect(Collectors.toList());
            this.buildCacheProxies = proxies.stream().filter(ProxyConfiguration::isForBuildCache).collect(Collectors.toList());
            this.httpsRequiresTrust = httpsRequiresTrust;
            this.userSpecifiedHeaders = userSpecifiedHeaders;
            // Only the first matching configuration is taken and later matches are ignored; the
            // Optional is empty when none matches.
            this.primaryContext = contexts.stream().filter(MtlsConfiguration::isPrimary).findFirst();
            this.secondaryContext = contexts.stream().filter(MtlsConfiguration::isSecondary).findFirst();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ResolvedSettings other = (ResolvedSettings) o;
            // The mTLS contexts are not compared, so two settings that differ only there are
            // equal.
            return httpsRequiresTrust == other.httpsRequiresTrust
                   && Objects.equals(serverProxies, other.serverProxies)
                   && Objects.equals(buildCacheProxies, other.buildCacheProxies)
                   && Objects.equals(userSpecifiedHeaders, other.userSpecifiedHeaders);
        }

        @Override
        public int hashCode() {
            return Objects.hash(serverProxies, buildCacheProxies, httpsRequiresTrust, userSpecifiedHeaders);
        }

    }


}
