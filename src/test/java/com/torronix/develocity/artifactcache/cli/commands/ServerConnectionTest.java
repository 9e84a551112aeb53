/*
 * Drives the CLI's store command end to end against loopback HTTP servers and checks the
 * connection errors it prints. Each run goes through store, which installs a fresh CliContext,
 * points its user.home at a temporary directory, seeds a Gradle home with one jar and captures
 * stdout and stderr in one buffer. The process-wide user.home property is swapped before each test
 * and restored after it, so key files from the real home never reach the command. The last test
 * calls the entitlement verifier directly, without the CLI.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.linecorp.armeria.server.Server;
import com.sun.net.httpserver.HttpServer;
import com.torronix.develocity.artifactcache.cli.ArtifactCacheCliMain;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.stubs.StandInServer;
import com.torronix.enterprise.cli.CliContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs store against servers on the loopback address; the access key comes from the context's environment.
 */
class ServerConnectionTest {

    private static final Map<String, String> KEY = Map.of("DEVELOCITY_ACCESS_KEY", "127.0.0.1=key");

    /**
     * A well-formed entitlements token whose signature is not one of the built-in key.
     */
    private static final String FORGED_TOKEN = "eyJhbGciOiJSUzI1NiIsInR5cCI6IkpXVCJ9"
        + ".eyJzdWIiOiJEZXZlbG9jaXR5IEFydGlmYWN0IENhY2hlIENMSSBFbnRpdGxlbWVudHMiLCJyb2xlcyI6WyJBUlRJRkFDVF9DQUNIRSJdLCJpYXQiOjE3MDAwMDAwMDAsImV4cCI6NDEwMjQ0NDgwMH0"
        + ".AAAA";

    @TempDir
    Path dir;

    /**
     * Holds the caller's user.home between useTemporaryHome and restoreHome; the property is
     * process-wide, so leaving it changed would leak into later tests.
     */
    private String userHome;

    /**
     * The key files are read under the JVM's user.home.
     */
    @BeforeEach
    void useTemporaryHome() {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("user-home").toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    /**
     * Runs store once and returns everything it printed. The exit code must be 0 even when the
     * connection fails, so failures show only in the text. The Gradle home is recreated on every
     * call and writeString overwrites the jar, so repeated calls in one test see the same content.
     */
    private String store(Map<String, String> environment, String serverOption, String url) throws IOException {
        Path gradleHome = dir.resolve("gradle-home");
        Files.createDirectories(gradleHome.resolve("caches/modules-2/files-2.1/org.example/lib/1.0/abc"));
        Files.writeString(gradleHome.resolve("caches/modules-2/files-2.1/org.example/lib/1.0/abc/lib-1.0.jar"), "jar");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on and the same stream serves as stdout and stderr, so progress and error
        // lines end up interleaved in one string.
        PrintStream print = new PrintStream(out, true, UTF_8);
        Properties properties = new Properties();
        properties.setProperty("user.home", dir.resolve("user-home").toString());
        CliContext.setCurrent(new CliContext(new ByteArrayInputStream(new byte[0]), print, print, environment, properties, dir));
        assertEquals(0, new ArtifactCacheCliMain().execute("store", serverOption, url, "--image-name", "x",
            "--gradle-home", gradleHome.toString(), "--disable-jfr-profiling"));
        return out.toString(UTF_8);
    }

    /**
     * A server on the loopback address answering the server check-in with the given status, content type and body.
     */
    private static HttpServer checkInServer(int status, String contentType, String body) throws IOException {
        // Port 0 lets the OS pick a free port, which the tests read back through getAddress;
        // backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/build-agent/checkin/v1", exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void edgeSignInRefusalStopsTheCommandBeforeAnyContentIsStored() throws IOException {
        Server server = StandInServer.start(0);
        try {
            String url = "http://127.0.0.1:" + server.activeLocalPort();

            // Through --dv-server the command first checks in with Develocity, then connects to
            // the Edge at the same URL; the refused sign-in stops the run with zero entries tried.
            String viaServer = store(KEY, "--dv-server", url);
            assertTrue(viaServer.contains("Connecting to Develocity at " + url), viaServer);
            assertTrue(viaServer.contains("Connecting to Develocity Edge at " + url), viaServer);
            assertTrue(viaServer.contains("Connection error - failed to sign in to Edge at Stand-in: Unexpected error \"Refused by stand-in server\""), viaServer);
            assertTrue(viaServer.contains("0 cache entries were tried to be stored"), viaServer);

            // --dv-edge skips the server check-in entirely, and the Edge is then reported as
            // Configured.
            String direct = store(KEY, "--dv-edge", url);
            assertFalse(direct.contains("Connecting to Develocity at"), direct);
            assertTrue(direct.contains("Connection error - failed to sign in to Edge at Configured"), direct);

            String withoutKey = store(Map.of(), "--dv-server", url);
            assertTrue(withoutKey.contains("Connection error - no Develocity user access key configured: Please provide a valid access key for the host 127.0.0.1"), withoutKey);
            assertFalse(withoutKey.contains("Connecting to"), withoutKey);
        } finally {
            server.stop().join();
        }
    }

    @Test
    void serverCheckInWithoutPreferredEdgeOrWithAProblemIsReported() throws IOException {
        // An empty availableEdges list is a successful check-in that offers no Edge to sign in to.
        HttpServer noEdge = checkInServer(200, "application/json", "{\"availableEdges\":[]}");
        HttpServer problem = checkInServer(400, "application/problem+json",
            "{\"type\":\"urn:develocity:build-agent:bad-request\",\"title\":\"Bad request\",\"status\":400,\"detail\":\"Unknown access key\"}");
        try {
            String none = store(KEY, "--dv-server", "http://127.0.0.1:" + noEdge.getAddress().getPort());
            assertTrue(none.contains("Connection error - failed to connect to a suitable Edge location"), none);

            String problemUrl = "http://127.0.0.1:" + problem.getAddress().getPort();
            String refused = store(KEY, "--dv-server", problemUrl);
            assertTrue(refused.contains("Connection error - failed to connect to Develocity server: Unexpected error \"Unknown access key\" while connecting to " + problemUrl), refused);

            // Stopping with delay 0 closes the listener, so the same URL now fails to connect and
            // yields the generic prefix without any detail from the server.
            problem.stop(0);
            String unreachable = store(KEY, "--dv-server", problemUrl);
            assertTrue(unreachable.contains("Connection error - failed to connect to Develocity server"), unreachable);
        } finally {
            noEdge.stop(0);
        }
    }

    @Test
    void licenceCheckRefusesATokenNotSignedWithTheBuiltInKey() {
        // The verifier reports a bad signature as a RuntimeException with a fixed message, keeping
        // the java-jwt exception as its cause, so both are checked.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> new EntitlementVerifier().readEntitlements(FORGED_TOKEN));
        assertEquals("Invalid token", refused.getMessage());
        assertInstanceOf(SignatureVerificationException.class, refused.getCause());
    }
}
