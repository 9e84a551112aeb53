/*
 * Stores a small Gradle user home through CacheClientFactory backed by a local directory, then
 * restores it into a fresh directory and compares. storeHome creates the client, checks in with
 * the requested flags and stores once under the image name main; tests then store again or restore
 * through a ContentMergerRegistry rooted at the target, with an EvictionPolicy deciding which
 * groups may be left out. Results are checked through entry counts per kind and outcome.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.torronix.develocity.artifactcache.obfuscated.cli.CacheClientOptions;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementKind;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.definitions.GradleUserHomeContent;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory.CacheRestoreResult;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory.CacheStoreResult;
import com.torronix.enterprise.cli.CliConsole;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Store and restore of a Gradle home through the local cache directory back end.
 */
class CacheClientFactoryTest {

    private static final ContentFlags BOTH_CACHES = new ContentFlags(true, true, false, false);
    /**
     * FILES and METADATA fall into different groups, which is what lets the refresh test restore
     * one and leave out the other.
     */
    private static final String FILES = "caches/modules-2/files-2.1/org.a/lib/1.0/h1/lib-1.0.jar";
    private static final String METADATA = "caches/modules-2/metadata-2.106/descriptors/org.a/lib/d.bin";

    @TempDir
    Path dir;

    private final ConsoleLogger logger = new ConsoleLogger(new CliConsole(InputStream.nullInputStream(),
        new PrintStream(new ByteArrayOutputStream(), true), new PrintStream(new ByteArrayOutputStream(), true)), false);
    private final Clock clock = Clock.systemUTC();

    @Test
    void storedHomeIsRestoredIntoAnEmptyHomeAndPresentContentIsSkipped() throws IOException {
        Path home = gradleHome();
        CacheClientFactory client = storeHome(home);
        // Storing the same content again stores nothing new: both artifact cache entries are
        // reported as already existing.
        CacheStoreResult again = client.store("main", GradleUserHomeContent.create(home, BOTH_CACHES, null, logger).provide());
        assertEquals(0, again.entryCount(ElementKind.ARTIFACT_CACHE_ENTRY, CacheStoreResult.Outcome.STORED));
        assertEquals(2, again.entryCount(ElementKind.ARTIFACT_CACHE_ENTRY, CacheStoreResult.Outcome.EXISTING));

        Path restored = dir.resolve("restored");
        CacheRestoreResult result = restore(client, restored, "main", EvictionPolicy.none());
        assertEquals(2, result.entryCount(ElementKind.ARTIFACT_CACHE_ENTRY, CacheRestoreResult.Outcome.RESTORED));
        assertEquals("main", result.usedImageName().orElseThrow());
        // Equal maps mean the same relative paths with the same contents; the executable bit on
        // run.sh must also survive the round trip.
        assertEquals(files(home), files(restored));
        assertTrue(Files.isExecutable(restored.resolve("caches/modules-2/files-2.1/org.a/lib/1.0/h1/run.sh")));
    }

    @Test
    void refreshNowLeavesTheRefreshableGroupsOut() throws IOException {
        Path restored = dir.resolve("restored");
        // Only the fifth argument is set, asking for a refresh now; the nulls leave the other
        // policy inputs unset.
        EvictionPolicy refreshNow = EvictionPolicy.create(null, null, null, null, true, clock);
        CacheRestoreResult result = restore(storeHome(gradleHome()), restored, "main", refreshNow);
        assertTrue(Files.exists(restored.resolve(FILES)));
        // The files group is restored while the metadata group is left out, and the reason names
        // the group that was refreshed.
        assertFalse(Files.exists(restored.resolve(METADATA)));
        assertEquals(0, result.entryCount(GradleContentType.GRADLE_MODULES_METADATA, CacheRestoreResult.Outcome.RESTORED));
        assertEquals("gradle-modules-metadata: Cache explicitly requested to be refreshed", result.optionalRefreshReason().orElseThrow());
    }

    private Path gradleHome() throws IOException {
        Path home = dir.resolve("home");
        for (String path : List.of(FILES, METADATA, "caches/modules-2/files-2.1/org.a/lib/1.0/h1/run.sh")) {
            Files.createDirectories(home.resolve(path).getParent());
            // Each file's content is its own path, so a file restored to the wrong place shows up
            // as a content mismatch.
            Files.writeString(home.resolve(path), "content of " + path);
        }
        // The script gets the executable bit so restore can be checked for keeping it.
        home.resolve("caches/modules-2/files-2.1/org.a/lib/1.0/h1/run.sh").toFile().setExecutable(true);
        return home;
    }

    private CacheClientFactory storeHome(Path home) {
        // populateCommand fills CacheClientOptions from an empty argument list, so the options
        // hold their declared defaults.
        CacheClientFactory client = CacheClientFactory.create(dir.resolve("cache"), CommandLine.populateCommand(new CacheClientOptions()), logger, clock);
        // checkIn returns the flags the back end accepts; the local directory must accept both
        // exactly as requested.
        assertEquals(BOTH_CACHES, client.checkIn(BOTH_CACHES));
        CacheStoreResult result = client.store("main", GradleUserHomeContent.create(home, BOTH_CACHES, null, logger).provide());
        assertEquals(1, result.entryCount(ElementKind.IMAGE_ENTRY, CacheStoreResult.Outcome.STORED));
        assertEquals(2, result.entryCount(ElementKind.ARTIFACT_CACHE_ENTRY, CacheStoreResult.Outcome.STORED));
        return client;
    }

    private CacheRestoreResult restore(CacheClientFactory client, Path home, String name, EvictionPolicy policy) {
        // The merger registry has a single root, the Gradle user home at the target, so every
        // restored entry lands under it.
        return client.restore(List.of(name), new ContentMergerRegistry(List.of(RootLocation.ofGradleUserHome(home)), logger), policy, BOTH_CACHES);
    }

    private static Map<String, String> files(Path root) throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
                files.put(root.relativize(file).toString(), Files.readString(file));
            }
        }
        return files;
    }
}
