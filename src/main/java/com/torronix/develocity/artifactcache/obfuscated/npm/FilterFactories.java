/*
 * Combines the optional content and index filters into one factory that, given the index
 * directory, yields a predicate over bucket files.
 */
package com.torronix.develocity.artifactcache.obfuscated.npm;

import com.torronix.develocity.artifactcache.obfuscated.content.PathFilterFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

public final class FilterFactories {

    private FilterFactories() {
    }

    /**
     * The archive filter of the index-v5 element: a bucket file is kept when the index journal
     * records it, or when it references a blob the content journal records. Empty without either
     * journal, so the whole index is kept.
     */
    public static Optional<PathFilterFactory> create(Optional<CacheDirectoryFilter> contentFilter, Optional<CacheDirectoryFilter> indexFilter) {
        if (contentFilter.isEmpty() && indexFilter.isEmpty()) {
            return Optional.empty();
        }
        // Either filter may be missing on its own. With only the content journal, a bucket is kept
        // solely for referencing a recorded blob, and it is read again on each test.
        return Optional.of(indexDir -> bucket -> indexFilter.map(f -> f.matches(bucket)).orElse(false)
            || contentFilter.map(f -> referencesAny(f, indexDir, bucket)).orElse(false));
    }

    private static boolean referencesAny(CacheDirectoryFilter contentFilter, Path indexDir, Path bucket) {
        try {
            // The grandparent of indexDir is taken as the cache directory, e.g.
            // /c/_cacache/index-v5 gives /c, which matches the npmCacheDir that content-v2 paths
            // were built against.
            return CacheDirectoryFilter.referencedContent(indexDir.getParent().getParent(), bucket).stream().anyMatch(contentFilter::matches);
        } catch (IOException e) {
            // A bucket that cannot be read names no kept blob.
            return false;
        }
    }
}
