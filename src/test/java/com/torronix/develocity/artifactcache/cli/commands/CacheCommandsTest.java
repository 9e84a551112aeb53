/*
 * Drives the store and restore commands end to end against a local cache directory. Each test
 * writes small Gradle and Maven homes, runs commands in-process through the shared CliContext, and
 * checks the printed summaries, exit codes and written files. Within one test every run uses the
 * same temporary directory, so a restore finds what an earlier store put into the cache.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.ArtifactCacheCliMain;
import com.torronix.enterprise.cli.CliContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CacheCommandsTest {

    /**
     * Relative paths inside a Gradle home and a Maven home, laid out like their dependency caches.
     * Tests write them under one home prefix and read them back under another.
     */
    private static final String GRADLE_JAR = "caches/modules-2/files-2.1/org.example/lib/1.0/abc/lib-1.0.jar";
    private static final String MAVEN_JAR = "repository/org/example/lib/1.0/lib-1.0.jar";

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /**
     * Both buffers are cleared first, so each call's assertions see only that call's output.
     * Fixing os.name and os.arch makes generated image names end in linux~amd64 on every machine.
     */
    private int run(Map<String, String> environment, String... args) {
        out.reset();
        err.reset();
        Properties properties = new Properties();
        properties.setProperty("user.home", dir.resolve("user-home").toString());
        properties.setProperty("os.name", "Linux");
        properties.setProperty("os.arch", "amd64");
        CliContext.setCurrent(new CliContext(new ByteArrayInputStream(new byte[0]), new PrintStream(out, true, UTF_8),
            new PrintStream(err, true, UTF_8), environment, properties, dir));
        return new ArtifactCacheCliMain().execute(args);
    }

    /**
     * Runs a command against the local cache directory, with the Gradle and Maven homes under the given prefix.
     */
    private String runCommand(String command, String homes, String... args) {
        // Every run points at the same cache directory, so store and restore meet there. The homes
        // differ only by prefix: for example, "stored" gives stored-gradle and stored-m2.
        List<String> all = new ArrayList<>(List.of(command, "--local-cache-directory", dir.resolve("cache").toString(),
            "--dv-server", "https://dv.example.com", "--disable-jfr-profiling",
            "--gradle-home", dir.resolve(homes + "-gradle").toString(), "--maven-home", dir.resolve(homes + "-m2").toString()));
        all.addAll(List.of(args));
        // A nonzero exit fails the test with stderr as its message; only stdout is returned.
        assertEquals(0, run(Map.of(), all.toArray(String[]::new)), err::toString);
        return out.toString(UTF_8);
    }

    /**
     * Writes one jar into the stored Gradle home, and a jar plus a pom into the stored Maven home.
     */
    private void createHomes() throws IOException {
        write(dir.resolve("stored-gradle").resolve(GRADLE_JAR), "gradle jar");
        write(dir.resolve("stored-m2").resolve(MAVEN_JAR), "maven jar");
        write(dir.resolve("stored-m2").resolve(MAVEN_JAR.replace(".jar", ".pom")), "maven pom");
    }

    private static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private boolean cacheHasFiles() throws IOException {
        // Only regular files count, so directories left in the cache still read as an empty cache.
        try (Stream<Path> files = Files.walk(dir.resolve("cache"))) {
            return files.anyMatch(Files::isRegularFile);
        }
    }

    @Test
    void storeUploadsTheToolHomesAndPrintsTheSummary() throws IOException {
        createHomes();

        String output = runCommand("store", "stored", "--image-name", "main");

        // With an explicit image name, the summary echoes it as "main (main)".
        assertTrue(output.contains("actual image names: [main (main)]"), output);
        assertTrue(output.contains("Store completed with"), output);
        assertTrue(output.contains("1 image was successfully stored"), output);
        assertTrue(cacheHasFiles());
    }

    @Test
    void restoreBringsBackTheStoredFilesAndWritesTheMetricsIntoTheRoots() throws IOException {
        createHomes();
        // A real store runs first, so the restores below have an image to read.
        runCommand("store", "stored", "--image-name", "main");

        String output = runCommand("restore", "restored", "--image-name", "main");

        assertTrue(output.contains("1 image was successfully restored"), output);
        // The contents come back under the restored homes at the same relative paths, which checks
        // the round trip through the cache.
        assertEquals("gradle jar", Files.readString(dir.resolve("restored-gradle").resolve(GRADLE_JAR)));
        assertEquals("maven jar", Files.readString(dir.resolve("restored-m2").resolve(MAVEN_JAR)));
        // Restore also writes a metrics properties file into the Gradle home, plus a Gradle init
        // script and a Maven Groovy script that point at that file.
        Properties metrics = load(dir.resolve("restored-gradle/.develocity/artifact-cache/restore/metrics.properties"));
        assertEquals("main", metrics.getProperty("Artifact Cache: Image name"));
        assertTrue(Files.exists(dir.resolve("restored-gradle/init.d/develocity-inject-restore-metrics.gradle")));
        String mavenScript = Files.readString(dir.resolve("restored-m2/.develocity/custom-user-data/DevelocityInjectRestoreMetrics.groovy"));
        // Backslashes are replaced because the script holds forward-slash paths, so the check also
        // matches on Windows.
        assertTrue(mavenScript.contains(dir.resolve("restored-m2").toString().replace('\\', '/') + "/.develocity/artifact-cache/restore/metrics.properties"), mavenScript);

        // A second restore into the same homes skips the entries that are already present.
        String again = runCommand("restore", "restored", "--image-name", "main");
        assertTrue(again.contains("2 entries were skipped"), again);

        // An unknown image name still exits 0 and is reported as not found.
        String missing = runCommand("restore", "restored", "--image-name", "missing");
        assertTrue(missing.contains("1 image was not found"), missing);
    }

    @Test
    void dryRunsPrintTheirStatisticsAndChangeNothing() throws IOException {
        createHomes();

        String storeOutput = runCommand("store", "stored", "--image-name", "main", "--dry-run");
        assertTrue(storeOutput.contains("Store dry-run completed:"), storeOutput);
        // A dry-run store leaves no regular file in the cache.
        assertFalse(cacheHasFiles());

        runCommand("store", "stored", "--image-name", "main");
        // Even after a real store, a dry-run restore reports no artifacts present and writes
        // nothing into the restored home.
        String restoreOutput = runCommand("restore", "restored", "--image-name", "main", "--dry-run");
        assertTrue(restoreOutput.contains("Restore dry-run completed:"), restoreOutput);
        assertTrue(restoreOutput.contains("- artifacts present: 0"), restoreOutput);
        assertFalse(Files.exists(dir.resolve("restored-gradle").resolve(GRADLE_JAR)));
    }

    @Test
    void metricsFileHoldsTheJsonMetricsOfEachCommand() throws IOException {
        createHomes();
        // The metrics directory does not exist beforehand, so the reads below also show that the
        // command created it.
        Path storeMetrics = dir.resolve("metrics/store.json");
        Path restoreMetrics = dir.resolve("metrics/restore.json");

        runCommand("store", "stored", "--image-name", "main", "--cache-metrics-file", storeMetrics.toString());
        runCommand("restore", "restored", "--image-name", "main", "--cache-metrics-file", restoreMetrics.toString());

        String storeJson = Files.readString(storeMetrics);
        String restoreJson = Files.readString(restoreMetrics);
        // The spaced colon matches pretty-printed JSON, so these string checks depend on that
        // formatting.
        assertTrue(storeJson.contains("\"storedImagesCount\" : 1"), storeJson);
        assertTrue(restoreJson.contains("\"usedImageName\" : \"main\""), restoreJson);
    }

    @Test
    void imageNamesAreGeneratedOnASupportedCiProvider() throws IOException {
        createHomes();
        // With GITHUB_ACTIONS set, the generated name joins repository, workflow, job, ref name,
        // OS and architecture with "~", as the assertion below shows.
        Map<String, String> gitHubActions = Map.of("GITHUB_ACTIONS", "true", "GITHUB_REPOSITORY", "org/app",
            "GITHUB_WORKFLOW", "ci", "GITHUB_JOB", "build", "GITHUB_REF_NAME", "main");

        // No --image-name and no --maven-home are given here, so the image name comes from the
        // environment alone.
        assertEquals(0, run(gitHubActions, "store", "--local-cache-directory", dir.resolve("cache").toString(),
            "--dv-server", "https://dv.example.com", "--disable-jfr-profiling", "--gradle-home", dir.resolve("stored-gradle").toString()), err::toString);

        String output = out.toString(UTF_8);
        assertTrue(output.contains("generated image names: [org/app~ci~build~main~linux~amd64]"), output);
        assertTrue(output.contains("1 image was successfully stored"), output);
    }

    @Test
    void invalidOptionsAreUsageErrors() {
        // An empty environment and no image name leave store without any name, which is a usage
        // error with exit code 2.
        assertEquals(2, run(Map.of(), "store", "--dv-server", "https://dv.example.com", "--disable-jfr-profiling"));
        assertTrue(err.toString(UTF_8).contains("No --image-name has been provided, and no CI provider has been detected"), err::toString);

        // A zero refresh period fails the positivity rule and is also a usage error.
        assertEquals(2, run(Map.of(), "restore", "--dv-server", "https://dv.example.com", "--disable-jfr-profiling", "--image-name", "main", "--refresh-every-period", "P0D"));
        assertTrue(err.toString(UTF_8).contains("--refresh-every-period must be positive, but was: P0D"), err::toString);
    }
}
