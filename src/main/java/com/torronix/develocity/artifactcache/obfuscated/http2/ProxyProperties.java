/*
 * Derives, from an application prefix and a protocol name, the system property names and
 * environment variable names under which a proxy host, port, user, password and non-proxy hosts
 * may be set. Protocol builds nine instances through the package-private factories, one per
 * protocol and application pair, and ProxyResolver reads each property first and falls back to the
 * matching environment variable.
 */
package com.torronix.develocity.artifactcache.obfuscated.http2;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import java.util.Locale;
import java.util.Optional;

public final class ProxyProperties {

    /**
     * Each constant pairs a dotted lower-case prefix for property names with an upper-case,
     * underscore prefix for environment variables.
     */
    public enum Application {

        DEVELOCITY("develocity", "DEVELOCITY"),
        DEVELOCITY_SERVER("develocity.server", "DEVELOCITY_SERVER"),
        DEVELOCITY_BUILDCACHE("develocity.buildcache", "DEVELOCITY_BUILDCACHE");

        private final String propertyPrefix;
        private final String environmentPrefix;

        Application(String propertyPrefix, String environmentPrefix) {
            this.propertyPrefix = propertyPrefix;
            this.environmentPrefix = environmentPrefix;
        }

    }


    private final Application application;

    private final String hostProperty;
    private final String portProperty;
    private final String userProperty;
    private final String passwordProperty;
    @Nullable
    private final String nonProxyHostsProperty;
    private final String hostEnvVar;
    private final String portEnvVar;
    private final String userEnvVar;
    private final String passwordEnvVar;
    @Nullable
    private final String nonProxyHostsEnvVar;

    /**
     * Property names join prefix, protocol and suffix with dots, and environment names join the
     * upper-cased parts with underscores: for prefixes p and P with protocol https, the host names
     * become p.https.proxy.host and P_HTTPS_PROXY_HOST.
     */
    private ProxyProperties(Application application, String proxyProtocol) {
        this.application = application;
        this.hostProperty = application.propertyPrefix + "." + proxyProtocol + ".proxy.host";
        this.portProperty = application.propertyPrefix + "." + proxyProtocol + ".proxy.port";
        this.userProperty = application.propertyPrefix + "." + proxyProtocol + ".proxy.user";
        this.passwordProperty = application.propertyPrefix + "." + proxyProtocol + ".proxy.password";
        // Only the literal socks leaves the non-proxy-hosts names null, matching Protocol.SOCKS,
        // which has no such JVM property either.
        this.nonProxyHostsProperty = proxyProtocol.equals("socks") ? null : application.propertyPrefix + "." + proxyProtocol + ".proxy.nonProxyHosts";
        // Locale.ROOT keeps the environment names independent of the default locale's case rules.
        String upperCaseProxyType = proxyProtocol.toUpperCase(Locale.ROOT);
        this.hostEnvVar = application.environmentPrefix + "_" + upperCaseProxyType + "_PROXY_HOST";
        this.portEnvVar = application.environmentPrefix + "_" + upperCaseProxyType + "_PROXY_PORT";
        this.userEnvVar = application.environmentPrefix + "_" + upperCaseProxyType + "_PROXY_USER";
        this.passwordEnvVar = application.environmentPrefix + "_" + upperCaseProxyType + "_PROXY_PASSWORD";
        this.nonProxyHostsEnvVar = proxyProtocol.equals("socks") ? null : application.environmentPrefix + "_" + upperCaseProxyType + "_PROXY_NON_PROXY_HOSTS";
    }

    /**
     * Package-private; the three factories let Protocol's constants build their sets with a fixed
     * protocol string.
     */
    static ProxyProperties forHttp(Application application) {
        return new ProxyProperties(application, "http");
    }

    static ProxyProperties forHttps(Application application) {
        return new ProxyProperties(application, "https");
    }

    static ProxyProperties forSocks(Application application) {
        return new ProxyProperties(application, "socks");
    }

    public Application getApplication() {
        return application;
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

    public Optional<String> getNonProxyHostsProperty() {
        return Optional.ofNullable(nonProxyHostsProperty);
    }

    public String getHostEnvVar() {
        return hostEnvVar;
    }

    public String getPortEnvVar() {
        return portEnvVar;
    }

    public String getUserEnvVar() {
        return userEnvVar;
    }

    public String getPasswordEnvVar() {
        return passwordEnvVar;
    }

    /**
     * Empty for the SOCKS instances, so ProxyResolver's Optional chain ends in null without
     * reading the environment.
     */
    public Optional<String> getNonProxyHostsEnvVar() {
        return Optional.ofNullable(nonProxyHostsEnvVar);
    }
}
