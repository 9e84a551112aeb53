/*
 * Holds the settings an HTTP client is built from: timeouts, retry count and listener, whether
 * HTTPS needs trust, proxies, extra headers and optional mutual TLS setup. Instances come only
 * from the nested Builder, either directly or through create, which lets a caller adjust a fresh
 * builder and then layers a ServerSettings.ResolvedSettings on top. Both timeouts pass through
 * system-property lookups, so the two JVM properties named below override the defaults and, for
 * the read timeout, any value set on the builder.
 */
package com.torronix.develocity.artifactcache.obfuscated.http2;

import com.torronix.develocity.artifactcache.obfuscated.header.Header;
import com.torronix.develocity.artifactcache.obfuscated.tls.MtlsConfiguration;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerSettings;
import com.torronix.develocity.artifactcache.obfuscated.client.UserSpecifiedHeaders;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public final class ClientConfig {

    /**
     * Values are read as whole milliseconds with Long.parseLong; a non-numeric value makes
     * creating a Builder, or calling readTimeout, throw NumberFormatException.
     */
    public static final String READ_TIMEOUT_PROPERTY = "com.torronix.develocity.http.timeout.readMillis";
    public static final String CONNECT_TIMEOUT_PROPERTY = "com.torronix.develocity.http.timeout.connectMillis";


    // defaults
    private static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(3);
    private static final Duration DEFAULT_READ_TIMEOUT = Duration.ofSeconds(5);

    public final Duration readTimeout;
    public final Duration connectTimeout;
    public final int retries;
    public final RetryListener retryListener;
    public final boolean httpsRequiresTrust;
    public final List<ProxyConfiguration> proxies;
    public final List<Header> headers;
    public final Optional<MtlsConfiguration> mtlsConfiguration;

    private ClientConfig(Duration readTimeout, Duration connectTimeout, int retries, RetryListener retryListener,
                         boolean httpsRequiresTrust, List<ProxyConfiguration> proxies, List<Header> headers, Optional<MtlsConfiguration> mtlsConfiguration) {
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
        this.retries = retries;
        this.retryListener = retryListener;
        this.httpsRequiresTrust = httpsRequiresTrust;
        this.proxies = proxies;
        this.headers = headers;
        this.mtlsConfiguration = mtlsConfiguration;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a builder, passes it to the consumer and then applies the provided spec to it.
     *
     * @param spec     the {@link ServerSettings.ResolvedSettings}
     * @param consumer a consumer that takes the new {@link Builder}
     * @return a new {@link ClientConfig}
     */
    public static ClientConfig create(ServerSettings.ResolvedSettings spec, Consumer<? super Builder> consumer) {
        Builder builder = ClientConfig.builder();
        // The consumer runs before the spec is applied, so spec proxies and headers are appended
        // after any the consumer added, and the spec's httpsRequiresTrust and mtlsConfiguration
        // replace whatever the consumer set.
        consumer.accept(builder);
        builder.applySpec(spec);
        return builder.build();
    }

    public static ClientConfig create(ServerSettings.ResolvedSettings spec) {
        return ClientConfig.create(spec, builder -> {
        });
    }


    /**
     * The system property, when set, wins over defaultValue: with the property at 10000 the result
     * is 10 seconds even if 1 second was passed; otherwise defaultValue goes through its
     * millisecond string, dropping any sub-millisecond part.
     */
    private static Duration resolveReadTimeout(Duration defaultValue) {
        return Duration.ofMillis(
                Long.parseLong(System.getProperty(READ_TIMEOUT_PROPERTY, Long.toString(defaultValue.toMillis())))
        );
    }

    /**
     * Same lookup as resolveReadTimeout for the connect property; its only caller is the Builder
     * field initializer.
     */
    private static Duration resolveConnectTimeout(Duration defaultValue) {
        return Duration.ofMillis(
                Long.parseLong(System.getProperty(CONNECT_TIMEOUT_PROPERTY, Long.toString(defaultValue.toMillis())))
        );
    }

    public static final class Builder {


        private int retries = 2;
        private Duration readTimeout = resolveReadTimeout(DEFAULT_READ_TIMEOUT);
        /**
         * Final and with no setter, so the connect timeout is always the property value or the
         * three-second default.
         */
        private final Duration connectTimeout = resolveConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        private RetryListener retryListener = RetryListener.NONE;
        private final List<ProxyConfiguration> proxies = new ArrayList<>();
        private boolean httpsRequiresTrust = true;
        /**
         * Headers keep insertion order and duplicates, because both header and addHeaders append
         * and never replace.
         */
        private final List<Header> headers = new LinkedList<>();
        private Optional<MtlsConfiguration> mtlsConfiguration = Optional.empty();

        public Builder header(String name, String value) {
            headers.add(new Header(name, value));
            return this;
        }

        private Builder addHeaders(UserSpecifiedHeaders userSpecifiedHeaders) {
            headers.addAll(userSpecifiedHeaders.toHttpHeaders());
            return this;
        }

        public Builder retries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder readTimeout(Duration readTimeout) {
            // The given duration is only the fallback; the read-timeout system property still
            // overrides it.
            this.readTimeout = resolveReadTimeout(readTimeout);
            return this;
        }

        public Builder retryListener(RetryListener retryListener) {
            this.retryListener = retryListener;
            return this;
        }

        /**
         * Package-private, so public callers can only switch trust off through disableHttpsTrust;
         * applySpec sets it from the spec.
         */
        Builder httpsRequiresTrust(boolean httpsRequiresTrust) {
            this.httpsRequiresTrust = httpsRequiresTrust;
            return this;
        }

        public Builder disableHttpsTrust() {
            return httpsRequiresTrust(false);
        }

        /**
         * Appends the spec's proxies and headers and overwrites trust and mutual TLS settings; the
         * four calls touch different fields, so their order does not change the result.
         */
        private Builder applySpec(ServerSettings.ResolvedSettings connectionSpec) {
            return proxies(connectionSpec.serverProxies)
                    .httpsRequiresTrust(connectionSpec.httpsRequiresTrust)
                    .addHeaders(connectionSpec.userSpecifiedHeaders)
                    .mtlsConfiguration(connectionSpec.primaryContext);
        }

        public Builder proxy(ProxyConfiguration proxy) {
            proxies.add(proxy);
            return this;
        }

        /**
         * Appends each entry, so calling it twice, or after proxy, accumulates rather than
         * replaces.
         */
        public Builder proxies(List<ProxyConfiguration> proxies) {
            proxies.forEach(this::proxy);
            return this;
        }

        /**
         * Replaces the value, including with Optional.empty(); create later overwrites it with the
         * spec's primaryContext.
         */
        public Builder mtlsConfiguration(Optional<MtlsConfiguration> mtlsConfiguration) {
            this.mtlsConfiguration = mtlsConfiguration;
            return this;
        }

        /**
         * Headers are wrapped in an unmodifiable view of the builder's list and proxies are passed
         * as the builder's list itself, so builder calls made after build still show up in the
         * returned config.
         */
        public ClientConfig build() {
            return new ClientConfig(readTimeout, connectTimeout, retries, retryListener, httpsRequiresTrust,
                    proxies,
                    Collections.unmodifiableList(headers),
                    mtlsConfiguration
            );
        }

    }

}
