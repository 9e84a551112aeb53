/*
 * Enables the Maven file journal by creating its marker under the Maven home through
 * FileJournal.enable.
 */
package com.torronix.develocity.artifactcache.obfuscated.maven;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.filter.FileJournal;

import java.nio.file.Path;

/**
 * Prepares a restored Maven home for the next store: the marker that enables the Maven file journal.
 */
public final class MavenRootSetup {

    private MavenRootSetup() {
    }

    public static void configure(Path mavenHome, ConsoleLogger logger) {
        // "Maven" is used only in the log messages.
        FileJournal.enable(mavenHome, "Maven", logger);
    }
}
