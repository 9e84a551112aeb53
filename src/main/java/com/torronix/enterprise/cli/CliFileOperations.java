/*
 * Small file helpers for commands; all three take a context, but none of them uses it.
 */
package com.torronix.enterprise.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class CliFileOperations {

    static void createParentDirectories(CliContext context, Path file) throws IOException {
        Path parent = file.getParent();
        // getParent is null for a bare file name, and then there is nothing to create.
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    static void createFile(CliContext context, Path file) throws IOException {
        // Fails if the file already exists.
        Files.createFile(file);
    }

    /**
     * Hook after a command wrote a file; nothing to do in this program.
     */
    static void afterWrite(CliContext context, Path file) {
    }

    private CliFileOperations() {
    }
}
