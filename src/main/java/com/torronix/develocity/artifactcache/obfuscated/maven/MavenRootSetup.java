package com.torronix.develocity.artifactcache.obfuscated.maven;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Prepares a restored Maven home for the next store: the marker that enables the Maven file journal.
 */
public final class MavenRootSetup {

    /**
     * Marker path, relative to the Maven home.
     */
    public static final String ENABLE_MARKER_PATH = ".develocity/artifact-cache/.enable-file-journal";

    private MavenRootSetup() {
    }

    /**
     * Never throws. A missing Maven home is left alone, and an existing marker is kept.
     */
    public static void configure(Path mavenHome, ConsoleLogger logger) {
        Path marker = mavenHome.resolve(ENABLE_MARKER_PATH);
        if (!Files.isDirectory(mavenHome) || Files.exists(marker)) {
            return;
        }
        try {
            Files.createDirectories(marker.getParent());
            Files.createFile(marker);
            logger.printFormat("Created file journal marker for Maven: %s", marker);
        } catch (IOException e) {
            logger.warnFormat("Failed to create file journal marker for Maven: %s (%s)", marker, e.getMessage());
        }
    }
}
