package com.torronix.develocity.artifactcache.gradle.projectregistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Manages the marker file that enables the build-logic registry.
 */
public final class BuildLogicRegistryMarker {

    /**
     * Marker path, relative to the Gradle user home.
     */
    public static final String ENABLE_MARKER_PATH =
        ".develocity/artifact-cache/.enable-build-logic-registry";

    private BuildLogicRegistryMarker() {
    }

    /**
     * Create the marker file under {@code gradleUserHome}. Creates parent directories on demand.
     * Throws {@link IOException} if the underlying filesystem rejects the write.
     */
    public static void enable(Path gradleUserHome) throws IOException {
        Path marker = gradleUserHome.resolve(ENABLE_MARKER_PATH);
        // Existing parent directories are accepted.
        Files.createDirectories(marker.getParent());
        // An existing marker is kept, so enabling again after a later restore is quiet.
        if (!Files.exists(marker)) {
            Files.createFile(marker);
        }
    }

    /**
     * Check whether the marker file is present under {@code gradleUserHome}.
     */
    public static boolean isEnabled(Path gradleUserHome) {
        // Any existing entry at this path counts, including a directory.
        return Files.exists(gradleUserHome.resolve(ENABLE_MARKER_PATH));
    }
}
