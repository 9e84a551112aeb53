package com.torronix.develocity.artifactcache.obfuscated.restore;

import static com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions.runUnchecked;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Merges restored cache content into a configured content root,
 * without overwriting pre-existing files.
 * <p>
 * Each {@link RootLocation} passed to {@link ContentMergerRegistry} maps to a {@code ContentMerger}.
 */
public class ContentMerger {

    private final RootLocation contentRoot;
    private final ConsoleLogger consoleLogger;

    public ContentMerger(RootLocation contentRoot, ConsoleLogger consoleLogger) {
        this.contentRoot = contentRoot;
        this.consoleLogger = consoleLogger;
    }

    public RootLocation getContentRoot() {
        return contentRoot;
    }

    /**
     * Returns {@code true} if the given relative path does not already exist inside
     * the content root directory.
     */
    public boolean isMissing(String relativePath) {
        Path rootPath = contentRoot.getPath();
        // Files.notExists is true only when absence is confirmed, so a path whose existence cannot
        // be determined counts as present.
        return Files.notExists(rootPath.resolve(relativePath));
    }

    /**
     * Moves {@code relativePath} from {@code restoredContent} into the content root,
     * skipping it if it already exists in the content root.
     */
    public void merge(Path restoredContent, String relativePath) {
        Path rootPath = contentRoot.getPath();
        // The root is created on first merge; an existing non-directory at that path stops the
        // merge.
        ensureDirectory(rootPath);

        Path source = restoredContent.resolve(relativePath);
        Path destination = rootPath.resolve(relativePath);

        // An existing destination wins; the restored copy stays where it is under restoredContent.
        if (Files.notExists(destination)) {
            runUnchecked(() -> {
                // This creates intermediate directories for nested relative paths.
                Files.createDirectories(destination.getParent());
                // An atomic move fails instead of falling back to a copy, for example when source
                // and destination are on different file stores.
                Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
            });
        } else {
            consoleLogger.printFormat(
                    "Not merging into %s (already exists): %s",
                    contentRoot.getType(), destination);
        }
    }

    private static void ensureDirectory(Path directory) {
        runUnchecked(() -> Files.createDirectories(directory));
        if (!Files.isDirectory(directory)) {
            throw new IllegalStateException("Not a directory: " + directory);
        }
    }
}
