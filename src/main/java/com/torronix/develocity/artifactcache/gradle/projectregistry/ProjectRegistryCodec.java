/*
 * Returns the registry file's raw bytes without parsing or checking them. JSON handling is left to
 * the caller, and read failures surface as IOException.
 */
package com.torronix.develocity.artifactcache.gradle.projectregistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads a project registry file written by the build-side component: one JSON object, stored as is.
 */
public final class ProjectRegistryCodec {

    private ProjectRegistryCodec() {
    }

    public static byte[] decodeFile(Path registryFile) throws IOException {
        return Files.readAllBytes(registryFile);
    }
}
