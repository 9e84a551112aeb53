/*
 * Copies a keys file from a deprecated path to its replacement, once: nothing happens when the
 * replacement already exists or the old file is missing. Parent directories are created first, the
 * old file is left in place, and any I/O failure is only logged as a warning, never thrown.
 */
package com.torronix.develocity.artifactcache.obfuscated.access;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AccessKeysFileMigrator {

    private static final Logger LOG = LoggerFactory.getLogger(AccessKeysFileMigrator.class);

    public static void migrate(Path deprecatedAccessKeysFile, Path replacementAccessKeysFile) {
        if (Files.exists(replacementAccessKeysFile) || !Files.exists(deprecatedAccessKeysFile)) {
            return;
        }

        try {
            LOG.info("Copying the Develocity access keys file from '{}' to '{}'", deprecatedAccessKeysFile, replacementAccessKeysFile);
            Files.createDirectories(replacementAccessKeysFile.getParent());

            Files.copy(deprecatedAccessKeysFile, replacementAccessKeysFile);
        }
        catch (IOException e) {
            LOG.warn("Failed to copy the Develocity access keys file from '{}' to '{}'", deprecatedAccessKeysFile, replacementAccessKeysFile, e);
        }
    }

}
