/*
 * Loads every project registry file under a Gradle user home. Each file is decoded with
 * ProjectRegistryCodec and its JSON is mapped to a ProjectRegistry. Failures are logged and not
 * thrown: a listing error or an empty listing gives an empty list, and a file that fails to decode
 * or parse is skipped while the remaining files are still read. The registry location comes from
 * one instance held in a static field and shared by all calls.
 */
package com.torronix.develocity.artifactcache.obfuscated.gradlehome;

import com.torronix.develocity.artifactcache.gradle.projectregistry.ProjectRegistry;
import com.torronix.develocity.artifactcache.gradle.projectregistry.ProjectRegistryCodec;
import com.torronix.develocity.artifactcache.gradle.projectregistry.ProjectsRegistryLocation;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.restore.JsonSupport;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ProjectRegistryReader {
    private static final ProjectsRegistryLocation registryLocation = ProjectsRegistryLocation.getInstance();

    private ProjectRegistryReader() {
    }

    public static List<ProjectRegistry> readProjectRegistries(Path gradleUserHome, ConsoleLogger logger) {
        final List<Path> registryFiles;
        try {
            registryFiles = registryLocation.listRegistryFiles(gradleUserHome);
        } catch (IOException e) {
            logger.warnFormat("Failed to list project registry directory: %s", e.getMessage());
            return List.of();
        }
        // An empty listing is logged only at debug level, unlike the warning used for a listing
        // error.
        if (registryFiles.isEmpty()) {
            logger.debugFormat("No project registry directory found: %s", registryLocation.resolveDirectory(gradleUserHome));
            return List.of();
        }

        List<ProjectRegistry> registries = new ArrayList<>();
        for (Path registryFile : registryFiles) {
            try {
                byte[] decoded = ProjectRegistryCodec.decodeFile(registryFile);
                ProjectRegistry registry = JsonSupport.getMapper().readValue(decoded, ProjectRegistry.class);
                registries.add(registry);
                logger.debugFormat("Read project registry from %s: rootPath=%s, includedBuilds=%d",
                    registryFile, registry.getRootPath(), registry.getIncludedBuilds().size());
            } catch (Exception e) {
                logger.warnFormat("Failed to read project registry file %s: %s", registryFile, e.getMessage());
            }
        }
        return registries;
    }
}
