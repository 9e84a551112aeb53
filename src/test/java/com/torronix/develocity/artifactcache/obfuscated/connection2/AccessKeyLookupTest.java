/*
 * Builds access key registries from a CliContext and checks the precedence and format rules of the
 * lookup. The context's environment map is used instead of process variables, and user.home points
 * at a temporary directory both as the JVM property and as the context home, so only files made by
 * keysFile are found. Every registry call builds a new registry, so files written earlier in a
 * test affect later calls.
 */
package com.torronix.develocity.artifactcache.obfuscated.connection2;

import com.torronix.develocity.artifactcache.obfuscated.access.AccessKeyException;
import com.torronix.develocity.artifactcache.obfuscated.access.AccessKeyRegistry;
import com.torronix.enterprise.cli.CliContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The process has no DEVELOCITY_ACCESS_KEY, so the context value is the first location that can be available.
 */
class AccessKeyLookupTest {

    @TempDir
    Path home;

    private String userHome;

    @BeforeEach
    void useTemporaryHome() {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    private AccessKeyRegistry registry(Map<String, String> environment) {
        CliContext context = new CliContext(InputStream.nullInputStream(), System.out, System.err, environment, new Properties(), home);
        return AccessKeyRegistryProvider.create(context).buildRegistry();
    }

    private Path keysFile(String directory, String content) throws IOException {
        Path file = Files.createDirectories(home.resolve(directory)).resolve("keys.properties");
        Files.writeString(file, content);
        return file;
    }

    @Test
    void valueMapsSeveralHostsToKeysThatMayContainEquals() {
        // Entries split on ';', hosts on ',', and each entry only at its first '=', so k=2
        // survives; whitespace is trimmed and hosts match case-sensitively, as A.example finds
        // nothing.
        AccessKeyRegistry keys = registry(Map.of("DEVELOCITY_ACCESS_KEY", " a.example = k1 ; b.example, c.example=k=2 "));

        assertEquals(Optional.of("k1"), keys.findAccessKeyForHost("a.example"));
        assertEquals(Optional.of("k=2"), keys.findAccessKeyForHost("b.example"));
        assertEquals(Optional.of("k=2"), keys.findAccessKeyForHost("c.example"));
        assertEquals(Optional.empty(), keys.findAccessKeyForHost("A.example"));
    }

    @Test
    void firstAvailableLocationWinsEvenWithoutAKeyForTheHost() throws IOException {
        // Location order, first wins: the context variable, then .gradle/develocity, then
        // .m2/.develocity. The first available one is used whole, so once the variable is set
        // gradle.example is not found, although the Gradle file lists it.
        keysFile(".m2/.develocity", "m2.example=m");
        assertEquals(Optional.of("m"), registry(Map.of()).findAccessKeyForHost("m2.example"));

        keysFile(".gradle/develocity", "gradle.example,m2.example=g");
        assertEquals(Optional.of("g"), registry(Map.of()).findAccessKeyForHost("m2.example"));

        AccessKeyRegistry fromContext = registry(Map.of("DEVELOCITY_ACCESS_KEY", "context.example=c"));
        assertEquals(Optional.of("c"), fromContext.findAccessKeyForHost("context.example"));
        assertEquals(Optional.empty(), fromContext.findAccessKeyForHost("gradle.example"));
    }

    @Test
    void malformedValuesAreRefused() throws IOException {
        // An entry without '=' makes the whole value malformed rather than being skipped.
        AccessKeyException fromValue = assertThrows(AccessKeyException.class, () -> registry(Map.of("DEVELOCITY_ACCESS_KEY", "a.example=k;b.example")));
        assertTrue(fromValue.getMessage().contains("value is malformed"), fromValue.getMessage());

        Path file = keysFile(".gradle/develocity", "a.example=k\nb.example=\n");
        AccessKeyException fromFile = assertThrows(AccessKeyException.class, () -> registry(Map.of()));
        assertEquals("Failed to parse " + file.toFile().getAbsolutePath() + ": entry 2 is malformed (expected format: 'server-host=access-key').", fromFile.getMessage());
    }
}
