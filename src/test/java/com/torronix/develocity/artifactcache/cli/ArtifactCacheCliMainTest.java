/*
 * Runs the CLI entry point in-process with captured output streams, and checks the exit codes and
 * text for help, version and an unknown argument.
 */
package com.torronix.develocity.artifactcache.cli;

import com.torronix.enterprise.cli.CliContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArtifactCacheCliMainTest {

    /**
     * Each test gets a fresh temporary directory, which is passed as the user.home property.
     */
    @TempDir
    Path home;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private int run(String... args) {
        Properties properties = new Properties();
        properties.setProperty("user.home", home.toString());
        // The context is installed before the main object is built, because commands read
        // CliContext.current() when they are constructed. Stdin is empty, so any read ends at
        // once.
        CliContext.setCurrent(new CliContext(new ByteArrayInputStream(new byte[0]), new PrintStream(out, true, StandardCharsets.UTF_8),
            new PrintStream(err, true, StandardCharsets.UTF_8), Map.of(), properties, Path.of("").toAbsolutePath()));
        return new ArtifactCacheCliMain().execute(args);
    }

    @Test
    void helpListsTheCommands() {
        assertEquals(0, run("--help"));
        String usage = out.toString(StandardCharsets.UTF_8);
        assertTrue(usage.contains("Usage:") && usage.contains("store") && usage.contains("restore"), usage);
    }

    @Test
    void versionPrintsTheVersionFile() {
        assertEquals(0, run("--version"));
        // The expected text is the single line of version.txt on the test class path.
        assertEquals("1.0.0", out.toString(StandardCharsets.UTF_8).trim());
    }

    @Test
    void unknownArgumentIsAUsageError() {
        // Exit code 2 marks a usage error: the message goes to stderr and the usage help to
        // stdout.
        assertEquals(2, run("x"));
        String error = err.toString(StandardCharsets.UTF_8);
        assertTrue(error.contains("Unrecognised argument(s): \"x\""), error);
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Usage:"), out::toString);
    }
}
