package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheResource;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperationRecorder;
import com.torronix.develocity.artifactcache.obfuscated.stats.StoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.connection2.ConnectedEdge;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Artifact cache operations.
 * <p>
 * Extends {@link ArtifactCacheResource} with cache configuration, flag and size fetching,
 * uploads, key probing and artifact download.
 */
interface ArtifactCache extends ArtifactCacheResource {

    /**
     * Find the cache configuration.
     *
     * @return optional cache configuration
     */
    Optional<ConnectedEdge> findCacheConfig();

    /**
     * Fetch the cache flags.
     *
     * @return future containing cache flags
     */
    CompletableFuture<CacheFlags> fetchFlags();

    /**
     * Fetch artifact sizes for the provided keys.
     *
     * @param keys artifact keys to get sizes for
     * @return artifact sizes for keys
     */
    CompletableFuture<ArtifactSizes> fetchSizes(List<String> keys);

    /**
     * Upload an image manifest under the image key.
     *
     * @param equivalentKey equivalent key for the entry
     * @param manifestJson  JSON of the image manifest to store
     * @param updatedEntry  store operation entry
     * @return future containing success flag
     */
    CompletableFuture<Boolean> uploadReference(
        String equivalentKey,
        String manifestJson,
        StoreOperation.StoreEntry updatedEntry
    );

    /**
     * Upload an artifact under an equivalent key.
     *
     * @param elementType  element type
     * @param equivalentKey equivalent key for upload
     * @param path         file path to upload from
     * @param size         file size in bytes
     * @param entry        store operation entry
     * @return future containing success flag
     */
    CompletableFuture<Boolean> uploadArtifact(
        ElementType elementType,
        String equivalentKey,
        Path path,
        long size,
        StoreOperation.StoreEntry entry
    );

    /**
     * Check if any of the provided keys have artifacts available.
     *
     * @param allKeys   all keys to check
     * @param operation restore operation
     * @return future containing matched artifact reference, or empty if none
     */
    CompletableFuture<Optional<ArtifactRef>> findMatchingKey(
        List<String> allKeys,
        RestoreOperationRecorder.RestoreOperation operation
    );

    /**
     * Download an artifact from cache to the destination file.
     *
     * @param matchedKey            key of the matched artifact
     * @param destination           file path to download to
     * @param operation             restore operation metadata
     * @param relativePath          element path, named in the download event
     * @param downloadExecutor      executor for the download
     * @return future containing success flag
     */
    CompletableFuture<Boolean> downloadArtifact(
        String matchedKey,
        Path destination,
        RestoreOperationRecorder.RestoreOperation operation,
        String relativePath,
        Executor downloadExecutor
    );

    /**
     * Resolve cache key to cache path.
     *
     * @param projectRoot  project root
     * @param key          cache key
     * @return resolved path
     */
    Path resolveCachePath(Path projectRoot, String key);

    /**
     * Resolve cache key to temp path.
     *
     * @param projectRoot  project root
     * @param key          cache key
     * @return resolved path
     */
    Path resolveTempPath(Path projectRoot, String key);

    /**
     * Resolve base directory from project root.
     *
     * @param projectRoot  project root
     * @return base directory
     */
    Path resolveBaseDir(Path projectRoot);

    /**
     * Cache flags (enabled, read-only).
     */
    record CacheFlags(
        boolean enabled,
        boolean readOnly
    ) {
        /**
         * Returns true if neither flag is set.
         */
        boolean isDisabled() {
            // Only both flags false counts as disabled, so (enabled false, readOnly true) returns
            // false here and the cache still counts as in use.
            return !enabled && !readOnly;
        }

        /**
         * Reports only the enabled flag, so a read-only cache can return false here while
         * isDisabled also returns false.
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * The two flags are independent, and both may be true at once.
         */
        public boolean isReadOnly() {
            return readOnly;
        }
    }

    /**
     * Shared file-size limit contract for cache entries.
     * <p>
     * Both {@link ArtifactSizes} and {@link ArtifactSizeLimit} satisfy this contract.
     *
     * @see ArtifactSizes
     * @see ArtifactSizeLimit
     */
    interface SizeLimit {

        /**
         * Whether the given file size is within this limit.
         */
        boolean isWithinLimit(long sizeInBytes);

        /**
         * Return maximum allowed artifact size, if defined.
         */
        Optional<StorageSize> getMaxSize();
    }

    /**
     * Artifact sizes for a collection of keys.
     */
    record ArtifactSizes(
        Map<String, Long> sizes,
        Optional<StorageSize> maxSize
    ) implements SizeLimit {

        @Override
        public boolean isWithinLimit(long sizeInBytes) {
            // The bound is inclusive: with a 100-byte maximum, 100 bytes passes and 101 fails. The
            // per-key sizes map plays no part in this check.
            return maxSize.isEmpty() || sizeInBytes <= maxSize.get().getBytes();
        }

        public Map<String, Long> getSizes() {
            return sizes;
        }

        @Override
        public Optional<StorageSize> getMaxSize() {
            // This is the same value isWithinLimit compares against; empty means no upper bound on
            // artifact size.
            return maxSize;
        }
    }

    /**
     * Artifact size limit for filtering cache operations.
     */
    record ArtifactSizeLimit(
        boolean limited,
        Optional<StorageSize> maxArtifactSize,
        Optional<StorageSize> storageSize
    ) implements SizeLimit {

        /**
         * Create a limited size limit with the given storage size.
         */
        static ArtifactSizeLimit withLimit(
            Optional<StorageSize> maxArtifactSize,
            StorageSize storageSize
        ) {
            // Instances built by these factories keep the two fields in step: limited comes with a
            // storage size, and unlimited comes with none.
            return new ArtifactSizeLimit(true, maxArtifactSize, Optional.of(storageSize));
        }

        /**
         * Create a size limit with no storage size.
         */
        static ArtifactSizeLimit withoutLimit(Optional<StorageSize> maxArtifactSize) {
            // Without a storage size, isLimited is false, but maxArtifactSize is kept and still
            // applies.
            return new ArtifactSizeLimit(false, maxArtifactSize, Optional.empty());
        }

        /**
         * Only maxArtifactSize decides here. The limited flag and storageSize are never consulted,
         * so an unlimited instance can still reject a file.
         */
        @Override
        public boolean isWithinLimit(long sizeInBytes) {
            // no maximum size means any size is allowed
            return maxArtifactSize.isEmpty() || sizeInBytes <= maxArtifactSize.get().getBytes();
        }

        /**
         * Reflects the flag given at construction, not whether maxArtifactSize is present.
         */
        public boolean isLimited() {
            return limited;
        }

        @Override
        public Optional<StorageSize> getMaxSize() {
            return maxArtifactSize;
        }
    }

    /**
     * Reference to a matched artifact.
     */
    record ArtifactRef(String key, String manifestJson) {
    }
}
