/*
 * Turns the Maven home's journal into a MavenJournalFilter and records each attempt in a
 * MavenFileJournalReadEvent with the file name and either the entry count or the error message.
 */
package com.torronix.develocity.artifactcache.obfuscated.mavenjournal;

import com.torronix.develocity.artifactcache.obfuscated.events.MavenFileJournalReadEvent;
import com.torronix.develocity.artifactcache.obfuscated.filter.FileJournal;
import com.torronix.develocity.artifactcache.obfuscated.mavenfilter.MavenJournalFilter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

/**
 * Reads the file journal that the build-side Maven extension writes once
 * {@code MavenRootSetup} has enabled it.
 */
public final class MavenJournals {

    private MavenJournals() {
    }

    /**
     * Empty when the journal is missing or unreadable.
     */
    public static Optional<MavenJournalFilter> open(Path mavenHome) {
        Path journal = mavenHome.resolve(FileJournal.JOURNAL_PATH);
        // The event is committed in finally, so a missing journal, a failure and a success each
        // produce exactly one event. entryCount is set only on a successful read.
        MavenFileJournalReadEvent event = new MavenFileJournalReadEvent();
        event.fileName = journal.toString();
        try {
            if (!Files.isRegularFile(journal)) {
                return Optional.empty();
            }
            Set<Path> usedFiles = FileJournal.read(journal);
            event.entryCount = usedFiles.size();
            return Optional.of(new MavenJournalFilter(usedFiles));
        } catch (Exception e) {
            event.errorMessage = e.getMessage();
            return Optional.empty();
        } finally {
            event.commit();
        }
    }
}
