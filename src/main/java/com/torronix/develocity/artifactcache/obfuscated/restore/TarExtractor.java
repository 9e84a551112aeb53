/*
 * Unpacks a tar stream into a directory and returns how many regular files and bytes it wrote;
 * directory entries count toward neither total.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the entries of a tar stream below a target directory, keeping empty directories and the
 * executable bit.
 */
final class TarExtractor {

    private TarExtractor() {
    }

    static Result extract(TarArchiveInputStream tar, Path targetDir) throws IOException {
        Files.createDirectories(targetDir);
        int fileCount = 0;
        long totalBytes = 0;
        TarArchiveEntry entry;
        while ((entry = tar.getNextEntry()) != null) {
            // Normalizing removes ".." segments, so an entry such as "../x" resolves outside
            // targetDir and fails the prefix test before anything is written.
            Path target = targetDir.resolve(entry.getName()).normalize();
            if (!target.startsWith(targetDir.normalize())) {
                throw new IOException("Tar entry is outside target dir: " + entry.getName());
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else {
                // The parent is created here because a file entry may come before its directory
                // entry, or without one.
                Files.createDirectories(target.getParent());
                // The tar stream reports end of stream at each entry boundary, so this copies
                // exactly one entry's content. Without copy options, Files.copy fails when the
                // target already exists.
                totalBytes += Files.copy(tar, target);
                fileCount++;
                // 0100 is the octal owner-execute bit of the entry's Unix mode, and it is the only
                // permission bit that is looked at.
                if ((entry.getMode() & 0100) != 0) {
                    target.toFile().setExecutable(true);
                }
            }
        }
        return new Result(fileCount, totalBytes);
    }

    record Result(int fileCount, long totalBytes) {
    }
}
