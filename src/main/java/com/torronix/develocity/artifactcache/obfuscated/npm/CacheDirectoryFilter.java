/*
 * Builds a path filter for an npm cache from one of two journals and records each read in an
 * NpmFileJournalReadEvent. of uses the content journal as it is. ofIndex uses the index journal
 * and adds, for each listed bucket file still on disk, the content-v2 paths that its entries'
 * integrity values point to. FilterFactories reuses referencedContent to test buckets against the
 * content journal, and a bucket that yields no blob is reported through an
 * NpmIndexV5BucketParseDriftEvent.
 */
package com.torronix.develocity.artifactcache.obfuscated.npm;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.events.NpmFileJournalReadEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.NpmIndexV5BucketParseDriftEvent;
import com.torronix.develocity.artifactcache.obfuscated.filter.FileJournal;
import com.torronix.develocity.artifactcache.obfuscated.filter.PathFilter;
import com.torronix.develocity.artifactcache.obfuscated.restore.JsonSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Keeps the npm cache paths recorded in one of the npm file journals, which the build side writes
 * once {@link NpmRootSetup} has enabled them. The index journal lists index-v5 bucket files; its
 * filter also keeps the content-v2 blobs those buckets reference.
 */
public class CacheDirectoryFilter implements PathFilter {

    /**
     * Journal paths, relative to the npm cache directory.
     */
    public static final String CONTENT_JOURNAL_PATH = ".develocity/artifact-cache/content-journal.txt";
    public static final String INDEX_JOURNAL_PATH = ".develocity/artifact-cache/index-journal.txt";

    /**
     * Exact absolute paths: unlike the Maven filter, no parent directories are added, so a
     * directory matches only when the journal lists it.
     */
    private final Set<Path> usedPaths;

    private CacheDirectoryFilter(Set<Path> usedPaths) {
        this.usedPaths = usedPaths;
    }

    @Override
    public boolean matches(Path absolutePath) {
        return usedPaths.contains(absolutePath);
    }

    public static Optional<CacheDirectoryFilter> of(Path npmCacheDir, ConsoleLogger logger) {
        return read(npmCacheDir, CONTENT_JOURNAL_PATH, "content", logger);
    }

    public static Optional<CacheDirectoryFilter> ofIndex(Path npmCacheDir, ConsoleLogger logger) {
        return read(npmCacheDir, INDEX_JOURNAL_PATH, "index", logger);
    }

    /**
     * Empty when the journal is missing or unreadable, so that the definitions stay unfiltered.
     */
    private static Optional<CacheDirectoryFilter> read(Path npmCacheDir, String journalPath, String journalType, ConsoleLogger logger) {
        Path journal = npmCacheDir.resolve(journalPath);
        NpmFileJournalReadEvent event = new NpmFileJournalReadEvent();
        event.journalType = journalType;
        event.fileName = journal.toString();
        try {
            if (!Files.isRegularFile(journal)) {
                return Optional.empty();
            }
            // Copied into a HashSet because the index branch adds blob paths, and the set from
            // FileJournal.read is not assumed to be mutable.
            Set<Path> usedPaths = new HashSet<>(FileJournal.read(journal));
            // This counts the journal's own entries, before any blob paths are added.
            event.entryCount = usedPaths.size();
            if (journalType.equals("index")) {
                // Iterating a snapshot avoids ConcurrentModificationException while usedPaths
                // grows. Buckets that are listed but no longer exist are skipped.
                for (Path bucket : Set.copyOf(usedPaths)) {
                    if (Files.isRegularFile(bucket)) {
                        usedPaths.addAll(referencedContent(npmCacheDir, bucket));
                    }
                }
            }
            return Optional.of(new CacheDirectoryFilter(usedPaths));
        } catch (Exception e) {
            event.errorMessage = e.getMessage();
            logger.warnFormat("Failed to read npm %s journal %s: %s", journalType, journal, e.getMessage());
            return Optional.empty();
        } finally {
            event.commit();
        }
    }

    /**
     * The content-v2 blobs named by the integrity of each entry of an index-v5 bucket file, whose
     * lines read {@code <sha1-hex>\t<json>}.
     */
    static Set<Path> referencedContent(Path npmCacheDir, Path bucket) throws IOException {
        Set<Path> blobs = new HashSet<>();
        // The whole bucket is read into memory, and a read failure goes to the caller.
        List<String> lines = Files.readAllLines(bucket);
        for (String line : lines) {
            try {
                // The JSON is taken after the first tab; a line without a tab has indexOf -1, so
                // the whole line is parsed. A missing integrity field makes get return null, and
                // the resulting exception lands in the catch below.
                String integrity = JsonSupport.getMapper().readTree(line.substring(line.indexOf('\t') + 1)).get("integrity").asText();
                // Only the first space-separated hash is used, and a split on the first '-'
                // separates the algorithm from its base64 digest, e.g. "sha512-<digest>" gives
                // "sha512" and "<digest>".
                String[] algoAndDigest = integrity.split(" ")[0].split("-", 2);
                String hex = HexFormat.of().formatHex(Base64.getDecoder().decode(algoAndDigest[1]));
                // The hex digest is split into two two-character directory levels and the rest, so
                // a digest "abcdef01…" maps to _cacache/content-v2/sha512/ab/cd/ef01… under
                // npmCacheDir.
                blobs.add(npmCacheDir.resolve("_cacache/content-v2").resolve(algoAndDigest[0]).resolve(hex.substring(0, 2)).resolve(hex.substring(2, 4)).resolve(hex.substring(4)));
            } catch (Exception e) {
                // A line that does not parse names no blob.
            }
        }
        // An empty result, including one from an empty bucket file, is reported as an event. The
        // empty set is still returned.
        if (blobs.isEmpty()) {
            NpmIndexV5BucketParseDriftEvent event = new NpmIndexV5BucketParseDriftEvent();
            event.fileName = bucket.toString();
            event.fileSizeBytes = Files.size(bucket);
            event.linesInspected = lines.size();
            event.commit();
        }
        return blobs;
    }
}
