/*
 * Creates the npm file journal marker inside the npm cache directory through FileJournal.enable,
 * which logs but never throws.
 */
package com.torronix.develocity.artifactcache.obfuscated.npm;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.filter.FileJournal;

import java.nio.file.Path;

/**
 * Prepares a restored npm cache for the next store: the marker that enables the npm file journal.
 */
public final class NpmRootSetup {

    private NpmRootSetup() {
    }

    public static void configure(Path npmCacheDir, ConsoleLogger logger) {
        // Nothing happens when the cache directory does not exist yet.
        FileJournal.enable(npmCacheDir, "npm", logger);
    }
}
