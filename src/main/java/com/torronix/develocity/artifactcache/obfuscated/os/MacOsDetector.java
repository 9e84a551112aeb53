/*
 * Detects macOS by running sw_vers twice, once for the product name and once for the version. The
 * first output line of each run becomes the name and version, with the "os x" family and os.arch
 * as architecture. Any failure is logged at debug and turned into an empty result.
 */
package com.torronix.develocity.artifactcache.obfuscated.os;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MacOsDetector implements OsProbe {
    private static final Logger LOG = LoggerFactory.getLogger(MacOsDetector.class);
    private static final String SW_VERS_PATH = "/usr/bin/sw_vers";

    @Override
    public Optional<OperatingSystem> detect(Properties systemProperties) {
        // Without an executable at this path, no process is started and the probe reports nothing.
        if (!Files.isExecutable(Paths.get(SW_VERS_PATH))) {
            return Optional.empty();
        }
        try {
            String versionName = readSwVersParameter("productName");
            String versionNumber = readSwVersParameter("productVersion");
            return Optional.of(
                new OperatingSystem(OperatingSystem.Family.MAC, new OperatingSystem.Identifiers(OperatingSystem.MAC_FAMILY, versionName, versionNumber, systemProperties.getProperty("os.arch"))));
        } catch (Exception e) {
            LOG.debug("Executing /usr/bin/sw_vers failed", e);
            return Optional.empty();
        }
    }

    @SuppressFBWarnings(value = "SECCI", justification = "The started process is under control")
    private static String readSwVersParameter(String field) throws Exception {
        // The field becomes a flag such as -productName; stderr is merged into stdout, so error
        // text lands in the one stream read below.
        Process process = new ProcessBuilder(SW_VERS_PATH, "-" + field)
            .redirectErrorStream(true)
            .start();
        process.getOutputStream().close();
        try {
            // Waits at most 5 seconds; on timeout the process is killed and the exception ends up
            // in detect's catch.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IllegalStateException("process did not terminate in time");
            }
            try (InputStream outputStream = process.getInputStream()) {
                int exitValue = process.exitValue();
                if (exitValue != 0) {
                    // Adds up to 4096 characters of the merged output to explain the failure.
                    throw new IllegalStateException("process errored with " + exitValue + "result: " + readOutput(4096, outputStream));
                }
                try (Scanner scanner = new Scanner(outputStream, StandardCharsets.UTF_8.name())) {
                    if (!scanner.hasNextLine()) {
                        throw new RuntimeException("Unable to retrieve parameter '" + field + "' from the '" + SW_VERS_PATH + "' executable");
                    }
                    return scanner.nextLine();
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so the thread stays marked as
            // interrupted even though detect swallows the exception.
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    /**
     * Performs a single read of at most maxSize characters; flip limits the buffer to what was
     * actually read before it becomes a string.
     */
    private static String readOutput(int maxSize, InputStream inputStream) throws IOException {
        final InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        final CharBuffer buffer = CharBuffer.allocate(maxSize);
        reader.read(buffer);
        buffer.flip();
        return buffer.toString();
    }
}
