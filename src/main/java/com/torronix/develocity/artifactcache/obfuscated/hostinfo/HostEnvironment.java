/*
 * Captures a snapshot of host facts used to identify the machine: an OperatingSystem, a Properties
 * object, an environment map and a filtered list of addresses. current() fills these from the
 * running JVM, while create() takes supplied values. Both pass the addresses through
 * preferredAddresses before the private constructor stores them, and the getters only read the
 * stored fields afterwards.
 */
package com.torronix.develocity.artifactcache.obfuscated.hostinfo;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.os.OperatingSystem;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Values that identify the host: operating system, system properties, environment variables and IP addresses.
 */
public class HostEnvironment {
    private final OperatingSystem operatingSystem;
    private final Properties systemProperties;
    private final Map<String, String> environmentVariables;
    /**
     * Null when the interfaces could not be enumerated or when create received null; otherwise the
     * filtered list, which may be empty.
     */
    private final @Nullable List<InetAddress> ipAddresses;

    private HostEnvironment(
        OperatingSystem operatingSystem,
        Properties systemProperties,
        Map<String, String> environmentVariables,
        @Nullable List<InetAddress> ipAddresses
    ) {
        this.operatingSystem = operatingSystem;
        this.systemProperties = systemProperties;
        this.environmentVariables = environmentVariables;
        this.ipAddresses = ipAddresses;
    }

    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    public @Nullable String getSystemProperty(String propertyName) {
        return systemProperties.getProperty(propertyName);
    }

    /**
     * Returns the map exactly as it was handed to create; nothing here copies or wraps it.
     */
    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    private String getEnvironmentVariable(String envName) {
        return environmentVariables.get(envName);
    }

    public @Nullable String getUserName() {
        return getSystemProperty("user.name");
    }

    /**
     * Reads the environment instead of resolving the name through DNS: COMPUTERNAME on Windows,
     * HOSTNAME on every other family.
     */
    public String getHostname() {
        String hostname;
        if (operatingSystem.isWindows()) {
            hostname = getEnvironmentVariable("COMPUTERNAME");
        } else {
            hostname = getEnvironmentVariable("HOSTNAME");
        }
        return hostname;
    }

    public @Nullable List<InetAddress> getIpAddresses() {
        return ipAddresses;
    }

    /**
     * Enumerates the network interfaces again on each call, while OperatingSystem.current() is
     * cached separately.
     */
    public static HostEnvironment current() {
        return create(
            OperatingSystem.current(),
            System.getProperties(),
            System.getenv(),
            collectInetAddresses()
        );
    }

    public static HostEnvironment create(
        OperatingSystem operatingSystem,
        Properties systemProperties,
        Map<String, String> environmentVariables,
        @Nullable List<InetAddress> inetAddresses
    ) {
        return new HostEnvironment(
            operatingSystem,
            systemProperties,
            environmentVariables,
            preferredAddresses(inetAddresses)
        );
    }

    /**
     * Flattens the addresses of all interfaces into one list; a SocketException from the
     * enumeration yields null rather than a partial list.
     */
    private static @Nullable List<InetAddress> collectInetAddresses() {
        try {
            List<InetAddress> addresses = new ArrayList<>();
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                addresses.addAll(Collections.list(networkInterface.getInetAddresses()));
            }
            return addresses;
        } catch (SocketException e) {
            return null;
        }
    }

    private static @Nullable List<InetAddress> preferredAddresses(@Nullable List<InetAddress> inetAddresses) {
        // Keeps the null so a failed enumeration stays distinguishable from a host with no usable
        // address.
        if (inetAddresses == null) {
            return null;
        }
        List<InetAddress> siteLocal = new ArrayList<>();
        List<InetAddress> others = new ArrayList<>();

        for (InetAddress address : inetAddresses) {
            if (address.isLoopbackAddress()) {
                continue;
            }
            if (address.isSiteLocalAddress()) {
                siteLocal.add(address);
            } else {
                others.add(address);
            }
        }

        return !siteLocal.isEmpty() ? siteLocal : others;
    }
}
