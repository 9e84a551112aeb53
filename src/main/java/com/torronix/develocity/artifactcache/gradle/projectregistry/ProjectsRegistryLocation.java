package com.torronix.develocity.artifactcache.gradle.projectregistry;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Canonical paths for the on-disk locations of the projects registry binary files.
 *
 * <h3>Layout</h3>
 * <pre>
 *   &lt;gradle-user-home&gt;/
 *     .develocity/
 *       artifact-cache/
 *         projects-registry-1/
 *           projects-registry-{identifier}.bin
 *           projects-registry-{identifier}.bin
 *           ...
 * </pre>
 *
 * <p>The numeric suffix on the directory is the format version of the registry.</p>
 */
public final class ProjectsRegistryLocation {

    /**
     * Path prefix relative to the Gradle user home.
     */
    private static final String REGISTRY_DIR = ".develocity/artifact-cache/projects-registry-";

    /**
     * File name prefix for each registry file. The full file name is
     * {@code projects-registry-{identifier}.bin}.
     */
    private static final String FILE_PREFIX = "projects-registry-";

    private static final String FILE_SUFFIX = ".bin";

    /**
     * Shared instance for format version 1.
     */
    public static final ProjectsRegistryLocation instance = new ProjectsRegistryLocation(1);

    private final int version;

    public static ProjectsRegistryLocation getInstance() {
        return instance;
    }

    private ProjectsRegistryLocation(int version) {
        this.version = version;
    }

    /** Directory path relative to the Gradle user home. */
    public String getRelativeDirectory() {
        // Version 1 gives ".develocity/artifact-cache/projects-registry-1".
        return REGISTRY_DIR + version;
    }

    /**
     * Resolve the registry directory against the given Gradle user home.
     */
    public Path resolveDirectory(Path gradleUserHome) {
        return gradleUserHome.resolve(getRelativeDirectory());
    }

    /** Binary file name for a single project's registry payload. */
    public String fileNameFor(String identifier) {
        // Example: "abc" gives "projects-registry-abc.bin". The identifier is inserted unchanged.
        return FILE_PREFIX + identifier + FILE_SUFFIX;
    }

    /**
     * Lists every {@code projects-registry-*.bin} file inside the registry directory,
     * sorted by path for stable iteration. Returns an empty list when the directory does
     * not exist.
     */
    public List<Path> listRegistryFiles(Path gradleUserHome) throws IOException {
        Path dir = resolveDirectory(gradleUserHome);
        // A missing directory means no registry files yet; newDirectoryStream would throw on it.
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }

        List<Path> result = new ArrayList<>();
        try (DirectoryStream<Path> stream =
                 Files.newDirectoryStream(dir, this::isRegistryFile)) {
            for (Path entry : stream) {
                result.add(entry);
            }
        }
        // Directory streams have no defined order; sorting makes results repeatable.
        Collections.sort(result);
        return result;
    }

    public boolean isRegistryFile(Path file) {
        String name = file.getFileName().toString();
        // An empty identifier also matches, as in "projects-registry-.bin".
        return name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX);
    }

}
