/*
 * Reads the pip cache's journal into a set of exact file paths and exposes it as a filter. Each
 * read attempt, successful or not, is recorded in a PipFileJournalRead event.
 */
package com.torronix.develocity.artifactcache.obfuscated.pip;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.events.PipFileJournalRead;
import com.torronix.develocity.artifactcache.obfuscated.filter.FileJournal;
import com.torronix.develocity.artifactcache.obfuscated.filter.PathFilter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

/**
 * Keeps the pip cache files recorded in the pip file journal, which the build side writes once
 * {@link PipRootSetup} has enabled it.
 */
public class PipCacheFilter implements PathFilter {

    /**
     * Exact matches only: no ancestor directories are added, so a directory in the cache matches
     * only when the journal lists it.
     */
    private final Set<Path> usedFiles;

    private PipCacheFilter(Set<Path> usedFiles) {
        this.usedFiles = usedFiles;
    }

    @Override
    public boolean matches(Path absolutePath) {
        return usedFiles.contains(absolutePath);
    }

    /**
     * Empty when the journal is missing or unreadable, so that every cache file is kept.
     */
    public static Optional<PipCacheFilter> of(Path pipCacheDir, ConsoleLogger logger) {
        Path journal = pipCacheDir.resolve(FileJournal.JOURNAL_PATH);
        PipFileJournalRead event = new PipFileJournalRead();
        event.fileName = journal.toString();
        try {
            // A missing journal returns empty without a warning; only a failed read is logged.
            if (!Files.isRegularFile(journal)) {
                return Optional.empty();
            }
            Set<Path> usedFiles = FileJournal.read(journal);
            event.entryCount = usedFiles.size();
            return Optional.of(new PipCacheFilter(usedFiles));
        } catch (Exception e) {
            event.errorMessage = e.getMessage();
            logger.warnFormat("Failed to read pip file journal %s: %s", journal, e.getMessage());
            return Optional.empty();
        } finally {
            event.commit();
        }
    }
}
