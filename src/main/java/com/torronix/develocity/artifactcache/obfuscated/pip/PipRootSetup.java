/*
 * A single stateless call that passes the given pip cache directory, the tag "pip" and the logger
 * to FileJournal.enable; the class has no state and cannot be instantiated.
 */
package com.torronix.develocity.artifactcache.obfuscated.pip;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.filter.FileJournal;

import java.nio.file.Path;

/**
 * Prepares a restored pip cache for the next store: the marker that enables the pip file journal.
 */
public final class PipRootSetup {

    private PipRootSetup() {
    }

    public static void configure(Path pipCacheDir, ConsoleLogger logger) {
        FileJournal.enable(pipCacheDir, "pip", logger);
    }
}
