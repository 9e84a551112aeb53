/*
 * Keeps one access key file location per file, so every request for the same file, however its
 * path is written, shares a single instance and its parse cache. Keys pair the canonical file with
 * a deprecated flag; if canonicalization fails, the path as given is used, which then matches only
 * the same spelling. ConcurrentHashMap.computeIfAbsent calls the creator at most once per key even
 * under concurrent calls, and entries are never removed.
 */
package com.torronix.develocity.artifactcache.obfuscated.access;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FileLocationCache {

    private static final Logger LOG = LoggerFactory.getLogger(FileLocationCache.class);

    private final Map<CacheKey, AccessKeyLocation.AccessKeyFileLocation> cache = new ConcurrentHashMap<>();

    AccessKeyLocation.AccessKeyFileLocation getOrCreate(File file, boolean deprecated, Supplier<AccessKeyLocation.AccessKeyFileLocation> creator) {
        CacheKey cacheKey = new CacheKey(canonicalize(file), deprecated);
        return cache.computeIfAbsent(cacheKey, k -> creator.get());
    }

    private static File canonicalize(File file) {
        try {
            return file.getCanonicalFile();
        }
        catch (IOException e) {
            LOG.warn("Failed to obtain canonical file from {}. Falling back to using non-canonical file as cache key", file, e);
            return file;
        }
    }

    private static final class CacheKey {
        private final File file;
        private final boolean deprecated;

        private CacheKey(File file, boolean deprecated) {
            this.file = file;
            this.deprecated = deprecated;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CacheKey other = (CacheKey) o;
            // The same file with different deprecated flags makes two distinct entries.
            return deprecated == other.deprecated
                && Objects.equals(file, other.file);
        }

        @Override
        public int hashCode() {
            return Objects.hash(file, deprecated);
        }
    }

}
