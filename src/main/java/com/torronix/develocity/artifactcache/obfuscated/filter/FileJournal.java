/*
 * Reads and enables a plain-text journal of absolute paths kept under a tool home. enable creates
 * an empty marker at ENABLE_MARKER_PATH, and read later loads the lines of JOURNAL_PATH into a
 * set. Both paths are resolved against the same tool home, so callers pass that directory itself,
 * not the marker or journal path.
 */
package com.torronix.develocity.artifactcache.obfuscated.filter;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The file journal that a build-side component writes into a tool home once its marker enables
 * it: one absolute path per line.
 */
public final class FileJournal {

    /**
     * Marker path, relative to the tool home.
     */
    public static final String ENABLE_MARKER_PATH = ".develocity/artifact-cache/.enable-file-journal";

    /**
     * Journal path of the Maven home and of the pip cache, relative to the tool home.
     */
    public static final String JOURNAL_PATH = ".develocity/artifact-cache/file-journal.txt";

    private FileJournal() {
    }

    /**
     * Blank lines are skipped and duplicate lines merge into one set element. Every other line
     * becomes a Path exactly as written, so stray spaces give a different path. A missing or
     * unreadable file throws IOException, and a line that Path.of rejects throws
     * InvalidPathException.
     */
    public static Set<Path> read(Path journalFile) throws IOException {
        // Files.lines reads lazily and holds the file open, so try-with-resources closes it even
        // when mapping a line fails midway.
        try (Stream<String> lines = Files.lines(journalFile)) {
            return lines.filter(line -> !line.isBlank()).map(Path::of).collect(Collectors.toSet());
        }
    }

    /**
     * Never throws. A missing tool home is left alone, and an existing marker is kept.
     */
    public static void enable(Path toolHome, String toolName, ConsoleLogger logger) {
        Path marker = toolHome.resolve(ENABLE_MARKER_PATH);
        // Returning early on an existing marker keeps createFile from failing on a second call.
        // Skipping a missing home means no directories get created under a path that does not
        // exist.
        if (!Files.isDirectory(toolHome) || Files.exists(marker)) {
            return;
        }
        try {
            // The parent directories come first because createFile does not create them.
            Files.createDirectories(marker.getParent());
            Files.createFile(marker);
            logger.printFormat("Created file journal marker for %s: %s", toolName, marker);
        } catch (IOException e) {
            logger.warnFormat("Failed to create file journal marker for %s: %s (%s)", toolName, marker, e.getMessage());
        }
    }
}
