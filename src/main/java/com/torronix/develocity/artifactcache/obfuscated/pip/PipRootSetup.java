package com.torronix.develocity.artifactcache.obfuscated.pip;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Prepares a restored pip cache for the next store: the marker that enables the pip file journal.
 */
public final class PipRootSetup {

    /**
     * Marker path, relative to the pip cache directory.
     */
    public static final String ENABLE_MARKER_PATH = ".develocity/artifact-cache/.enable-file-journal";

    private PipRootSetup() {
    }

    /**
     * Never throws. A missing cache directory is left alone, and an existing marker is kept.
     */
    public static void configure(Path pipCacheDir, ConsoleLogger logger) {
        Path marker = pipCacheDir.resolve(ENABLE_MARKER_PATH);
        if (!Files.isDirectory(pipCacheDir) || Files.exists(marker)) {
            return;
        }
        try {
            Files.createDirectories(marker.getParent());
            Files.createFile(marker);
            logger.printFormat("Created file journal marker for pip: %s", marker);
        } catch (IOException e) {
            logger.warnFormat("Failed to create file journal marker for pip: %s (%s)", marker, e.getMessage());
        }
    }
}
