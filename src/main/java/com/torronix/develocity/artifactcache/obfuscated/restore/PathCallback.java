package com.torronix.develocity.artifactcache.obfuscated.restore;

import java.nio.file.Path;

/**
 * Represents an operation that accepts a single path argument and returns no result.
 * This callback is similar to {@link java.util.function.Consumer}, but uses {@link Path} instead.
 */
@FunctionalInterface
public interface PathCallback {

    /**
     * Invoke a notification with a path argument.
     */
    void accept(Path path);

}
