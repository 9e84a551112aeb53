/*
 * Builds an access key registry from a list of key locations that is fixed at construction. The
 * list holds the process environment, the DEVELOCITY_ACCESS_KEY value taken from the CLI context's
 * environment, and then the configuration directories. Every get or buildRegistry call passes the
 * whole list to AccessKeyLocation.resolve and returns the registry it produces.
 */
package com.torronix.develocity.artifactcache.obfuscated.connection2;

import com.torronix.develocity.artifactcache.obfuscated.access.AccessKeyLocation;
import com.torronix.develocity.artifactcache.obfuscated.access.AccessKeyRegistry;
import com.torronix.enterprise.cli.CliContext;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Supplies the access key registry for the current environment.
 * More specifically, this gathers the {@link AccessKeyLocation}s from the environment and the Develocity configuration directories.
 */
public class AccessKeyRegistryProvider implements Supplier<AccessKeyRegistry> {

    /**
     * Locations in the order they are added: the process environment, then the
     * DEVELOCITY_ACCESS_KEY value from the CLI context, then each configuration directory in the
     * order given.
     */
    private final List<AccessKeyLocation> locations = new ArrayList<>();

    /**
     * Creates the provider, reading access keys from the Gradle and Maven Develocity directories in the user home.
     */
    public static AccessKeyRegistryProvider create(CliContext context) {
        // The user.home system property is the base for both directories, so a different home
        // changes where keys are looked for.
        Path userHome = Path.of(System.getProperty("user.home"));
        return new AccessKeyRegistryProvider(
            context,
            userHome.resolve(".gradle/develocity"),
            userHome.resolve(".m2/.develocity")
        );
    }

    /**
     * Insertion order is kept. How earlier locations rank against later ones is decided by
     * AccessKeyLocation.resolve.
     */
    private AccessKeyRegistryProvider(
        CliContext context,
        Path... dvConfigDirs
    ) {
        locations.add(AccessKeyLocation.fromEnvironment());
        // The CLI context value is read once, when the provider is constructed. Later changes to
        // that environment are not seen by this provider.
        locations.add(AccessKeyLocation.fromConstant(context.environment.get("DEVELOCITY_ACCESS_KEY")));
        // Each directory becomes a File-based location. In create the Gradle directory is added
        // before the Maven one.
        Arrays.stream(dvConfigDirs)
            .map(Path::toFile)
            .map(AccessKeyLocation::fromDirectory)
            .forEach(locations::add);
    }

    @Override
    public AccessKeyRegistry get() {
        // Lets the provider be passed wherever a Supplier of the registry is expected, and gives
        // the same uncached result as buildRegistry.
        return buildRegistry();
    }

    /**
     * Resolves the locations again on every call. Nothing is cached here.
     */
    public AccessKeyRegistry buildRegistry() {
        return AccessKeyLocation.resolve(locations).getRegistry();
    }

}
