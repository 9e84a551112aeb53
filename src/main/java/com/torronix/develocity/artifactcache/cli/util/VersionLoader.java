/*
 * Reads build metadata bundled as classpath resources: the version from the first line of a text
 * file and a build stamp from a JSON file. Both return empty rather than throwing when the
 * resource is absent or reading fails.
 */
package com.torronix.develocity.artifactcache.cli.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.obfuscation.KeepMethodNames;
import com.torronix.obfuscation.KeepName;
import com.torronix.obfuscation.KeepNonTransientFieldNames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class VersionLoader {

    public static Optional<String> readVersion() {
        try {
            URL versionResource = classLoader().getResource("version.txt");
            if (versionResource == null) {
                return Optional.empty();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(versionResource.openStream(), StandardCharsets.UTF_8))) {
                // Only the first line is used; an empty file gives no line and so an empty result.
                return Optional.ofNullable(reader.readLine());
            }
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    public static Optional<BuildStamp> readBuildStamp() {
        try {
            InputStream buildStampInput = classLoader().getResourceAsStream("buildStamp.json");
            if (buildStampInput == null) {
                return Optional.empty();
            }
            // A malformed file or an unknown property makes Jackson throw an IOException subclass,
            // caught below as an empty result.
            BuildStamp buildStamp = new ObjectMapper().readValue(buildStampInput, BuildStamp.class);
            return Optional.of(buildStamp);
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader classLoader = VersionLoader.class.getClassLoader();
        // The class's loader is null when it was loaded by the bootstrap loader, so the system
        // loader stands in.
        if (classLoader == null) {
            classLoader = ClassLoader.getSystemClassLoader();
        }
        return classLoader;
    }

    /**
     * Every component is nullable, so a JSON file that omits some of them still reads, leaving
     * those as null.
     */
    @KeepName
    @KeepMethodNames
    @KeepNonTransientFieldNames
    public record BuildStamp(
        @Nullable String buildNumber,
        @Nullable String buildId,
        @Nullable String timestamp,
        @Nullable String versionTimestamp,
        @Nullable String commitId
    ) {}
}
