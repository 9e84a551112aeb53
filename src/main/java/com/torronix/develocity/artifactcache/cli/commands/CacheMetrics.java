/*
 * Turns the per-outcome counts, byte totals and durations of a cache restore or store result into
 * immutable metrics records, and publishes them as events. Each operation record is built either
 * by its cacheMetricsForSuccess from a result or by cacheMetricsForError from a message. The
 * success factory builds one entry record per enabled cache kind and one per content element type,
 * and commits the content-type events as it goes. A caller then invokes maybeCommitMetricsEvents
 * for the per-kind events and can pass the record to a writer. The aggregate accessors sum the two
 * per-kind sections and treat an absent one as zero.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreContentTypeMetricsEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreMetricsEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.ContentTypeStoreMetrics;
import com.torronix.develocity.artifactcache.obfuscated.events.StoreMetrics;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory.CacheRestoreResult;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory.CacheStoreResult;
import com.torronix.obfuscation.KeepRecord;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToLongBiFunction;
import java.util.stream.Collectors;

public class CacheMetrics {

    /**
     * Only the presence of this key in the environment map matters and its value is never read.
     * When the key is present, the per-content-type metrics are kept in the returned operation
     * record.
     */
    public static final String EXTENDED_METRICS_ENV_VARIABLE = "DEVELOCITY_ARTIFACT_CACHE_INTERNAL_ENABLE_EXTENDED_METRICS";

    /**
     * Counts for one slice of a restore, either one entry kind or one content element type.
     * artifactsCount is always the sum of the restored, not-found, skipped and failed counts, and
     * the byte size covers restored entries only.
     */
    @KeepRecord
    record RestoreEntryMetrics(
        long artifactsCount,
        long restoredArtifactsCount,
        long restoredArtifactsSizeInBytes,
        long notFoundArtifactsCount,
        long skippedArtifactsCount,
        long failedArtifactsCount,
        long serialDurationInMillis
    ) {
        /**
         * Binds the result's ElementKind overloads of entryCount, entryBytes and serialDuration,
         * so the generic builder queries the result by kind.
         */
        static RestoreEntryMetrics of(ElementKind entryType, CacheRestoreResult result) {
            return of(result::entryCount, result::entryBytes, result::serialDuration, entryType);
        }

        /**
         * Same as the kind variant, except that the method references resolve to the overloads
         * taking an ElementType.
         */
        static RestoreEntryMetrics of(ElementType contentElementType, CacheRestoreResult result) {
            return of(result::entryCount, result::entryBytes, result::serialDuration, contentElementType);
        }

        /**
         * Generic over the key type so one body serves both kinds of key; the same key is passed
         * back into every lookup.
         */
        private static <T> RestoreEntryMetrics of(
            ToLongBiFunction<T, CacheRestoreResult.Outcome> entryCount,
            ToLongBiFunction<T, CacheRestoreResult.Outcome> bytesCount,
            Function<T, Duration> serialDuration,
            T key
        ) {
            // Queries each outcome separately; for example restored 3, not found 1, skipped 0 and
            // failed 2 give an artifactsCount of 6.
            long restored = entryCount.applyAsLong(key, CacheRestoreResult.Outcome.RESTORED);
            long notFound = entryCount.applyAsLong(key, CacheRestoreResult.Outcome.NOT_FOUND);
            long skipped = entryCount.applyAsLong(key, CacheRestoreResult.Outcome.SKIPPED);
            long failed = entryCount.applyAsLong(key, CacheRestoreResult.Outcome.FAILED);
            // Bytes are requested for the RESTORED outcome only, and toMillis truncates the
            // duration to whole milliseconds, so 1.9 ms is recorded as 1.
            return new RestoreEntryMetrics(
                restored + notFound + skipped + failed,
                restored,
                bytesCount.applyAsLong(key, CacheRestoreResult.Outcome.RESTORED),
                notFound,
                skipped,
                failed,
                serialDuration.apply(key).toMillis()
            );
        }

        /**
         * All-zero section used in error records for an enabled cache kind, so the section still
         * appears instead of being null.
         */
        static RestoreEntryMetrics empty() {
            return new RestoreEntryMetrics(0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }

        /**
         * The event is created first so that its shouldCommit check decides whether any field is
         * filled; when the check is false, nothing is copied or committed.
         */
        void maybeCommitEvent(String cacheType) {
            RestoreMetricsEvent event = new RestoreMetricsEvent();
            if (event.shouldCommit()) {
                event.cacheType = cacheType;
                event.artifactsCount = artifactsCount;
                event.restoredCount = restoredArtifactsCount;
                event.restoredData = restoredArtifactsSizeInBytes;
                event.notFoundCount = notFoundArtifactsCount;
                event.skippedCount = skippedArtifactsCount;
                event.failedCount = failedArtifactsCount;
                event.serialDuration = serialDurationInMillis;
                event.commit();
            }
        }

        /**
         * Same copy as maybeCommitEvent, but into the content-type event and tagged with the
         * element type label instead of a cache type.
         */
        void maybeCommitContentTypeEvent(String contentType) {
            RestoreContentTypeMetricsEvent event = new RestoreContentTypeMetricsEvent();
            if (event.shouldCommit()) {
                event.contentType = contentType;
                event.artifactsCount = artifactsCount;
                event.restoredCount = restoredArtifactsCount;
                event.restoredData = restoredArtifactsSizeInBytes;
                event.notFoundCount = notFoundArtifactsCount;
                event.skippedCount = skippedArtifactsCount;
                event.failedCount = failedArtifactsCount;
                event.serialDuration = serialDurationInMillis;
                event.commit();
            }
        }
    }

    /**
     * Outcome of one restore operation. The image counts come from the IMAGE_ENTRY kind. A null
     * artifactCacheMetrics or setupCacheMetrics means that cache kind was disabled or its flags
     * were unknown. errorMessage is non-null only in records built by cacheMetricsForError.
     */
    @KeepRecord
    public record RestoreOperationMetrics(
        long operationsCount,
        long operationsSizeInBytes,
        long imagesCount,
        long restoredImagesCount,
        long notFoundImagesCount,
        long failedImagesCount,
        @Nullable RestoreEntryMetrics artifactCacheMetrics,
        @Nullable RestoreEntryMetrics setupCacheMetrics,
        @Nullable Map<String, RestoreEntryMetrics> extendedCacheMetrics,
        long wallClockDurationInMillis,
        @Nullable String usedImageName,
        @Nullable String errorMessage
    ) {
        /**
         * Reads the image counts and builds one entry record per content element type and per
         * enabled cache kind. It then copies the totals, the wall-clock duration and the used
         * image name, which is null when absent, from the result.
         */
        static RestoreOperationMetrics cacheMetricsForSuccess(CacheRestoreResult result, ContentFlags cacheFeatures, Map<String, String> env) {
            long restoredCount = result.entryCount(ElementKind.IMAGE_ENTRY, CacheRestoreResult.Outcome.RESTORED);
            long notFoundCount = result.entryCount(ElementKind.IMAGE_ENTRY, CacheRestoreResult.Outcome.NOT_FOUND);
            long failedCount = result.entryCount(ElementKind.IMAGE_ENTRY, CacheRestoreResult.Outcome.FAILED);
            // Skipped images are not queried, so the image count is restored plus not found plus
            // failed; for example 1, 2 and 0 give 3.
            long imageCount = restoredCount + notFoundCount + failedCount;
            // Keys are element type labels. If two element types returned the same label,
            // Collectors.toMap would throw IllegalStateException and no record would be built.
            Map<String, RestoreEntryMetrics> contentTypeMetrics = result.contentElementTypes().stream()
                .collect(Collectors.toMap(
                    ElementType::label,
                    contentElementType -> RestoreEntryMetrics.of(contentElementType, result)
                ));
            // Content-type events are committed here for every type whether or not the environment
            // variable is set; the variable only controls what the record keeps.
            contentTypeMetrics.forEach((contentType, metrics) -> metrics.maybeCommitContentTypeEvent(contentType));
            // Per content type metrics are only reported when the environment variable is set
            Map<String, RestoreEntryMetrics> extendedMetrics = env.containsKey(EXTENDED_METRICS_ENV_VARIABLE) ? contentTypeMetrics : null;

            // Entry sections are computed only for enabled cache kinds. A disabled kind stays
            // null, which the aggregate accessors read as zero.
            return new RestoreOperationMetrics(
                result.operationsCount(),
                result.operationsSizeInBytes(),
                imageCount,
                restoredCount,
                notFoundCount,
                failedCount,
                cacheFeatures.artifactCacheEnabled() ? RestoreEntryMetrics.of(ElementKind.ARTIFACT_CACHE_ENTRY, result) : null,
                cacheFeatures.setupCacheEnabled() ? RestoreEntryMetrics.of(ElementKind.SETUP_CACHE_ENTRY, result) : null,
                extendedMetrics,
                result.wallClockDuration().toMillis(),
                result.usedImageName().orElse(null),
                null
            );
        }

        /**
         * Every count and duration is zero. With null flags both sections are null; otherwise each
         * enabled kind gets an all-zero section, so consumers can still tell which kinds were
         * enabled.
         */
        static RestoreOperationMetrics cacheMetricsForError(String errorMessage, @Nullable ContentFlags cacheFeatures) {
            return new RestoreOperationMetrics(
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                cacheFeatures != null && cacheFeatures.artifactCacheEnabled() ? RestoreEntryMetrics.empty() : null,
                cacheFeatures != null && cacheFeatures.setupCacheEnabled() ? RestoreEntryMetrics.empty() : null,
                null,
                0L,
                null,
                errorMessage
            );
        }

        /**
         * Sums across the two cache kinds and counts a missing section as zero; for example 5
         * artifact-cache entries and a null setup section give 5. The per-content-type metrics are
         * not included in the sum.
         */
        public long artifactsCount() {
            return artifactCacheMetricsOptional().map(RestoreEntryMetrics::artifactsCount).orElse(0L)
                + setupCacheMetricsOptional().map(RestoreEntryMetrics::artifactsCount).orElse(0L);
        }

        public long restoredArtifactsCount() {
            return artifactCacheMetricsOptional().map(RestoreEntryMetrics::restoredArtifactsCount).orElse(0L)
                + setupCacheMetricsOptional().map(RestoreEntryMetrics::restoredArtifactsCount).orElse(0L);
        }

        /**
         * Sums the restored-outcome bytes of each present section; skipped, not-found and failed
         * entries contribute no bytes.
         */
        public long restoredArtifactSizeInBytes() {
            return artifactCacheMetricsOptional().map(RestoreEntryMetrics::restoredArtifactsSizeInBytes).orElse(0L)
                + setupCacheMetricsOptional().map(RestoreEntryMetrics::restoredArtifactsSizeInBytes).orElse(0L);
        }

        public long notFoundArtifactsCount() {
            return artifactCacheMetricsOptional().map(RestoreEntryMetrics::notFoundArtifactsCount).orElse(0L)
                + setupCacheMetricsOptional().map(RestoreEntryMetrics::notFoundArtifactsCount).orElse(0L);
        }

        public long skippedArtifactsCount() {
            return artifactCacheMetricsOptional().map(RestoreEntryMetrics::skippedArtifactsCount).orElse(0L)
                + setupCacheMetricsOptional().map(RestoreEntryMetrics::skippedArtifactsCount).orElse(0L);
        }

        public long failedArtifactsCount() {
            return artifactCacheMetricsOptional().map(RestoreEntryMetrics::failedArtifactsCount).orElse(0L)
                + setupCacheMetricsOptional().map(RestoreEntryMetrics::failedArtifactsCount).orElse(0L);
        }

        /**
         * Wraps the nullable component so that the accessors and the event commit can treat an
         * absent section the same way.
         */
        private Optional<RestoreEntryMetrics> artifactCacheMetricsOptional() {
            return Optional.ofNullable(artifactCacheMetrics);
        }

        private Optional<RestoreEntryMetrics> setupCacheMetricsOptional() {
            return Optional.ofNullable(setupCacheMetrics);
        }

        /**
         * Commits one event per present section, tagged "artifact-cache" or "setup-cache", and a
         * null section commits nothing. Content-type events are not sent here because
         * cacheMetricsForSuccess already sent them.
         */
        void maybeCommitMetricsEvents() {
            artifactCacheMetricsOptional().ifPresent(metrics -> metrics.maybeCommitEvent("artifact-cache"));
            setupCacheMetricsOptional().ifPresent(metrics -> metrics.maybeCommitEvent("setup-cache"));
        }
    }

    /**
     * Store-side counterpart of RestoreEntryMetrics: artifactsCount is stored plus existing plus
     * failed, and bytes are tracked separately for stored and already existing entries.
     */
    @KeepRecord
    private record StoreEntryMetrics(
        long artifactsCount,
        long storedArtifactsCount,
        long storedArtifactsSizeInBytes,
        long existingArtifactsCount,
        long existingArtifactsSizeInBytes,
        long failedArtifactsCount,
        long serialDurationInMillis
    ) {
        static StoreEntryMetrics of(ElementKind entryType, CacheStoreResult result) {
            return of(result::entryCount, result::entryBytes, result::serialDuration, entryType);
        }

        static StoreEntryMetrics of(ElementType contentElementType, CacheStoreResult result) {
            return of(result::entryCount, result::entryBytes, result::serialDuration, contentElementType);
        }

        /**
         * Same generic pattern as the restore builder, keyed by either an entry kind or a content
         * element type.
         */
        private static <T> StoreEntryMetrics of(
            ToLongBiFunction<T, CacheStoreResult.Outcome> entryCount,
            ToLongBiFunction<T, CacheStoreResult.Outcome> bytesCount,
            Function<T, Duration> serialDuration,
            T key
        ) {
            // For example stored 4, existing 6 and failed 1 give an artifactsCount of 11; existing
            // entries also contribute their own byte total.
            long stored = entryCount.applyAsLong(key, CacheStoreResult.Outcome.STORED);
            long existing = entryCount.applyAsLong(key, CacheStoreResult.Outcome.EXISTING);
            long failed = entryCount.applyAsLong(key, CacheStoreResult.Outcome.FAILED);
            return new StoreEntryMetrics(
                stored + existing + failed,
                stored,
                bytesCount.applyAsLong(key, CacheStoreResult.Outcome.STORED),
                existing,
                bytesCount.applyAsLong(key, CacheStoreResult.Outcome.EXISTING),
                failed,
                serialDuration.apply(key).toMillis()
            );
        }

        /**
         * All-zero section for enabled kinds in error records.
         */
        static StoreEntryMetrics empty() {
            return new StoreEntryMetrics(0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }

        /**
         * Fills and commits the store event only when shouldCommit allows it.
         */
        void maybeCommitEvent(String cacheType) {
            StoreMetrics event = new StoreMetrics();
            if (event.shouldCommit()) {
                event.cacheType = cacheType;
                event.artifactsCount = artifactsCount;
                event.storedCount = storedArtifactsCount;
                event.storedBytes = storedArtifactsSizeInBytes;
                event.existingCount = existingArtifactsCount;
                event.existingBytes = existingArtifactsSizeInBytes;
                event.failedCount = failedArtifactsCount;
                event.serialDuration = serialDurationInMillis;
                event.commit();
            }
        }

        /**
         * Content-type variant of maybeCommitEvent, tagged with the element type label.
         */
        void maybeCommitContentTypeEvent(String contentType) {
            ContentTypeStoreMetrics event = new ContentTypeStoreMetrics();
            if (event.shouldCommit()) {
                event.contentType = contentType;
                event.artifactsCount = artifactsCount;
                event.storedCount = storedArtifactsCount;
                event.storedBytes = storedArtifactsSizeInBytes;
                event.existingCount = existingArtifactsCount;
                event.existingBytes = existingArtifactsSizeInBytes;
                event.failedCount = failedArtifactsCount;
                event.serialDuration = serialDurationInMillis;
                event.commit();
            }
        }
    }

    /**
     * Outcome of one store operation. It has the same shape as the restore record but has no
     * skipped or not-found counts and no image name.
     */
    @KeepRecord
    public record StoreOperationMetrics(
        long operationsCount,
        long operationsSizeInBytes,
        long imagesCount,
        long storedImagesCount,
        long failedImagesCount,
        @Nullable StoreEntryMetrics artifactCacheMetrics,
        @Nullable StoreEntryMetrics setupCacheMetrics,
        @Nullable Map<String, StoreEntryMetrics> extendedCacheMetrics,
        long wallClockDurationInMillis,
        @Nullable String errorMessage
    ) {
        static StoreOperationMetrics cacheMetricsForSuccess(CacheStoreResult result, ContentFlags cacheFeatures, Map<String, String> env) {
            long storedCount = result.entryCount(ElementKind.IMAGE_ENTRY, CacheStoreResult.Outcome.STORED);
            long failedCount = result.entryCount(ElementKind.IMAGE_ENTRY, CacheStoreResult.Outcome.FAILED);
            // Existing images are not queried, so the image count is stored plus failed only; for
            // example 2 stored and 1 failed give 3.
            long imageCount = storedCount + failedCount;
            // Keyed by label as on restore, so a duplicate label also makes toMap throw.
            Map<String, StoreEntryMetrics> contentTypeMetrics = result.contentElementTypes().stream()
                .collect(Collectors.toMap(
                    ElementType::label,
                    contentElementType -> StoreEntryMetrics.of(contentElementType, result)
                ));
            // Committed for every content type regardless of the environment variable.
            contentTypeMetrics.forEach((contentType, metrics) -> metrics.maybeCommitContentTypeEvent(contentType));
            // Per content type metrics are only reported when the environment variable is set
            Map<String, StoreEntryMetrics> extendedMetrics = env.containsKey(EXTENDED_METRICS_ENV_VARIABLE) ? contentTypeMetrics : null;

            return new StoreOperationMetrics(
                result.operationsCount(),
                result.operationsSizeInBytes(),
                imageCount,
                storedCount,
                failedCount,
                cacheFeatures.artifactCacheEnabled() ? StoreEntryMetrics.of(ElementKind.ARTIFACT_CACHE_ENTRY, result) : null,
                cacheFeatures.setupCacheEnabled() ? StoreEntryMetrics.of(ElementKind.SETUP_CACHE_ENTRY, result) : null,
                extendedMetrics,
                result.wallClockDuration().toMillis(),
                null
            );
        }

        /**
         * Same rules as the restore error record: zero totals, and a section only for each kind
         * that the non-null flags enable.
         */
        static StoreOperationMetrics cacheMetricsForError(String errorMessage, @Nullable ContentFlags cacheFeatures) {
            return new StoreOperationMetrics(
                0L,
                0L,
                0L,
                0L,
                0L,
                cacheFeatures != null && cacheFeatures.artifactCacheEnabled() ? StoreEntryMetrics.empty() : null,
                cacheFeatures != null && cacheFeatures.setupCacheEnabled() ? StoreEntryMetrics.empty() : null,
                null,
                0L,
                errorMessage
            );
        }

        /**
         * Null sections count as zero, as in the restore aggregates.
         */
        public long artifactsCount() {
            return artifactCacheMetricsOptional().map(StoreEntryMetrics::artifactsCount).orElse(0L)
                + setupCacheMetricsOptional().map(StoreEntryMetrics::artifactsCount).orElse(0L);
        }

        public long storedArtifactsCount() {
            return artifactCacheMetricsOptional().map(StoreEntryMetrics::storedArtifactsCount).orElse(0L)
                + setupCacheMetricsOptional().map(StoreEntryMetrics::storedArtifactsCount).orElse(0L);
        }

        public long storedArtifactSizeInBytes() {
            return artifactCacheMetricsOptional().map(StoreEntryMetrics::storedArtifactsSizeInBytes).orElse(0L)
                + setupCacheMetricsOptional().map(StoreEntryMetrics::storedArtifactsSizeInBytes).orElse(0L);
        }

        public long existingArtifactsCount() {
            return artifactCacheMetricsOptional().map(StoreEntryMetrics::existingArtifactsCount).orElse(0L)
                + setupCacheMetricsOptional().map(StoreEntryMetrics::existingArtifactsCount).orElse(0L);
        }

        /**
         * Sums the bytes of entries that were already in the cache, kept apart from
         * storedArtifactSizeInBytes.
         */
        public long existingArtifactsBytes() {
            return artifactCacheMetricsOptional().map(StoreEntryMetrics::existingArtifactsSizeInBytes).orElse(0L)
                + setupCacheMetricsOptional().map(StoreEntryMetrics::existingArtifactsSizeInBytes).orElse(0L);
        }

        public long failedArtifactsCount() {
            return artifactCacheMetricsOptional().map(StoreEntryMetrics::failedArtifactsCount).orElse(0L)
                + setupCacheMetricsOptional().map(StoreEntryMetrics::failedArtifactsCount).orElse(0L);
        }

        private Optional<StoreEntryMetrics> artifactCacheMetricsOptional() {
            return Optional.ofNullable(artifactCacheMetrics);
        }

        private Optional<StoreEntryMetrics> setupCacheMetricsOptional() {
            return Optional.ofNullable(setupCacheMetrics);
        }

        /**
         * Uses the same cache-type tags as the restore side; only the event type tells store
         * events from restore events.
         */
        void maybeCommitMetricsEvents() {
            artifactCacheMetricsOptional().ifPresent(metrics -> metrics.maybeCommitEvent("artifact-cache"));
            setupCacheMetricsOptional().ifPresent(metrics -> metrics.maybeCommitEvent("setup-cache"));
        }
    }
}
