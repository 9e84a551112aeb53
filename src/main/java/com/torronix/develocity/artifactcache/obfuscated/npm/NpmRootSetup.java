package com.torronix.develocity.artifactcache.obfuscated.npm;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Prepares a restored npm cache for the next store: the marker that enables the npm file journals.
 */
public final class NpmRootSetup {

    /**
     * Marker path, relative to the npm cache directory.
     */
    public static final String ENABLE_MARKER_PATH = ".develocity/artifact-cache/.enable-file-journal";

    private NpmRootSetup() {
    }

    /**
     * Never throws. A missing cache directory is left alone, and an existing marker is kept.
     */
    public static void configure(Path npmCacheDir, ConsoleLogger logger) {
        Path marker = npmCacheDir.resolve(ENABLE_MARKER_PATH);
        if (!Files.isDirectory(npmCacheDir) || Files.exists(marker)) {
            return;
        }
        try {
            Files.createDirectories(marker.getParent());
            Files.createFile(marker);
            logger.printFormat("Created file journal marker for npm: %s", marker);
        } catch (IOException e) {
            logger.warnFormat("Failed to create file journal marker for npm: %s (%s)", marker, e.getMessage());
        }
    }
}
