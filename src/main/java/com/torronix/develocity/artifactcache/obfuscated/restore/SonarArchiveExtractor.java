/*
 * Runs after a sonar element is restored. It lists empty marker directories, maps each one to its
 * sibling archive, and unpacks zip archives itself and gzip tarballs through TarExtractor.
 * Failures on one archive are logged and recorded rather than thrown, so the remaining markers are
 * still processed. Counts, bytes and a failure flag are gathered on a SonarArchiveExtraction event
 * that is begun before the scan.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.SonarContentType;
import com.torronix.develocity.artifactcache.obfuscated.events.SonarArchiveExtraction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Post-restore hook for sonar elements. Finds every {@code <archive>_extracted}
 * marker directory in the restored element directory that is still empty and
 * extracts the sibling archive ({@code .tar.gz}, {@code .tgz} or {@code .zip})
 * into it. Markers that already have contents are left alone.
 */
public class SonarArchiveExtractor implements PathCallback {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SonarArchiveExtractor.class);

    private static final List<String> archiveSuffixes = List.of(".tar.gz", ".tgz", ".zip");

    @Override
    public void accept(Path restoredElementDir) {
        // A missing path or a plain file is ignored quietly, and no event is recorded for it.
        if (!Files.isDirectory(restoredElementDir)) {
            return;
        }
        var event = new SonarArchiveExtraction();
        // The event is begun before listing so that its span covers the whole scan and every
        // extraction.
        event.begin();
        int archivesExtracted = 0;
        long totalBytes = 0L;
        boolean failed = false;
        for (var markerDir : listMarkerDirs(restoredElementDir)) {
            var archive = archiveForMarker(markerDir);
            // A marker with no recognised archive name, or with no sibling regular file, is
            // skipped and does not count as a failure.
            if (archive == null) {
                continue;
            }
            try {
                totalBytes += extractArchive(archive, markerDir);
                archivesExtracted++;
            } catch (java.io.IOException | RuntimeException e) {
                // RuntimeException is caught too, so one bad archive cannot stop the loop. A
                // failed archive adds nothing to the count or to the byte total, but any files it
                // wrote before failing stay on disk.
                failed = true;
                logger.warn("Failed to extract sonar archive {} into {}", archive, markerDir, e);
            }
        }
        // Event fields are filled only when the event will actually be committed.
        if (event.shouldCommit()) {
            event.elementDirectory = restoredElementDir.toString();
            event.archivesExtracted = archivesExtracted;
            event.bytesWritten = totalBytes;
            event.failed = failed;
            event.commit();
        }
    }

    private static List<Path> listMarkerDirs(Path elementDir) {
        var markers = new ArrayList<Path>();
        try (var stream = Files.list(elementDir)) {
            // The filters run in order, so emptiness is probed only on directories whose names
            // carry the marker suffix. A non-empty marker is treated as already extracted.
            stream
                .filter(p -> p.getFileName().toString().endsWith(SonarContentType.EXTRACTED_MARKER_SUFFIX))
                .filter(Files::isDirectory)
                .filter(SonarArchiveExtractor::isEmptyDirectory)
                .forEach(markers::add);
        } catch (java.io.IOException e) {
            // A listing error is logged rather than thrown, and only the markers collected so far
            // are returned.
            logger.warn("Failed to list contents of sonar element directory {}: {}", elementDir, e.getMessage());
        }
        return markers;
    }

    private static @Nullable Path archiveForMarker(Path markerDir) {
        String name = markerDir.getFileName().toString();
        if (!name.endsWith(SonarContentType.EXTRACTED_MARKER_SUFFIX)) {
            return null;
        }
        // Removing the suffix leaves the archive's file name. For example, a marker named
        // report.zip followed by the suffix maps to report.zip in the same parent directory.
        String archiveName = name.substring(0, name.length() - SonarContentType.EXTRACTED_MARKER_SUFFIX.length());
        var matchesKnownArchive = archiveSuffixes.stream().anyMatch(archiveName::endsWith);
        if (!matchesKnownArchive) {
            return null;
        }
        var archive = markerDir.resolveSibling(archiveName);
        return Files.isRegularFile(archive) ? archive : null;
    }

    private static boolean isEmptyDirectory(Path dir) {
        try (var stream = Files.list(dir)) {
            return stream.findAny().isEmpty();
        } catch (java.io.IOException e) {
            logger.warn("Failed to inspect marker directory {}: {}", dir, e.getMessage());
            // A marker that cannot be read counts as non-empty, so it is left unextracted.
            return false;
        }
    }

    private static long extractArchive(Path archive, Path targetDir) throws java.io.IOException {
        // Only the .zip suffix is tested here; .tar.gz and .tgz both fall through to gzip tar
        // extraction.
        if (archive.getFileName().toString().endsWith(".zip")) {
            return extractZip(archive, targetDir);
        }
        return extractTarGz(archive, targetDir);
    }

    private static long extractTarGz(Path archive, Path targetDir) throws java.io.IOException {
        try (var fis = Files.newInputStream(archive);
             var gz = new org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream(fis);
             var tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(gz)) {
            // The byte count TarExtractor reports becomes this archive's share of the event total.
            var result = TarExtractor.extract(tar, targetDir);
            return result.totalBytes();
        }
    }

    private static long extractZip(Path archive, Path targetDir) throws java.io.IOException {
        Files.createDirectories(targetDir);
        long totalBytes = 0L;
        try (var fis = Files.newInputStream(archive);
             var zip = new java.util.zip.ZipInputStream(fis)) {
            java.util.zip.ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Each entry name is resolved and then normalized. An entry such as ../x therefore
                // lands outside targetDir, fails the startsWith test, and aborts this archive with
                // an IOException that accept logs as a failure.
                Path target = targetDir.resolve(entry.getName()).normalize();
                if (!target.startsWith(targetDir)) {
                    throw new java.io.IOException("Zip entry is outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent directories are created per file because a zip need not list a
                    // directory entry before the files inside it.
                    Files.createDirectories(target.getParent());
                    try (var out = Files.newOutputStream(target)) {
                        // transferTo returns the number of uncompressed bytes copied.
                        // Files.newOutputStream truncates any existing file at the target before
                        // writing.
                        totalBytes += zip.transferTo(out);
                    }
                }
            }
        }
        return totalBytes;
    }
}
