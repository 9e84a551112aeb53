/*
 * Produces a path predicate for a given root location. The of method wraps a fixed predicate and
 * ignores the root, and acceptAll is that wrapper around a predicate that always returns true.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.nio.file.Path;
import java.util.function.Predicate;

@FunctionalInterface
public interface PathFilterFactory {

    /**
     * Accepts every path under any root.
     */
    PathFilterFactory acceptAll = PathFilterFactory.of(path -> true);

    /**
     * Creates a filter that ignores the root location and always uses the given predicate.
     */
    static PathFilterFactory of(Predicate<Path> fileFilter) {
        return contentRoot -> fileFilter;
    }

    /**
     * Returns the predicate to apply to paths below the given root location.
     */
    Predicate<Path> createFilter(Path rootLocation);
}
