package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.content.PathFilterFactory;

import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Applies snapshot metadata filtering when the element directory is a Maven SNAPSHOT version,
 * and delegates to the default {@link PathFilterFactory} otherwise.
 */
final class SnapshotAwareFilterFactory implements PathFilterFactory {

    private final PathFilterFactory defaultFilterFactory;

    SnapshotAwareFilterFactory(PathFilterFactory defaultFilterFactory) {
        this.defaultFilterFactory = defaultFilterFactory;
    }

    @Override
    public Predicate<Path> createFilter(Path elementDirectory) {
        // Only the last name element is checked, so "1.0-SNAPSHOT" qualifies but a directory
        // nested under it does not.
        if (isSnapshot(elementDirectory)) {
            return new SnapshotMetadataFilter(elementDirectory);
        }
        // Every other directory gets the default filter unchanged.
        return defaultFilterFactory.createFilter(elementDirectory);
    }

    private static boolean isSnapshot(Path dir) {
        return dir.getFileName().toString().endsWith("-SNAPSHOT");
    }
}
