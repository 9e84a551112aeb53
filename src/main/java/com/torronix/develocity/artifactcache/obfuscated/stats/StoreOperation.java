/*
 * Tracks the individual store requests of one cache store run and rolls them up into a
 * CacheStoreResult. newEntry creates a StoreEntry for each element and adds it to a list. Callers
 * then call start on the entry followed by one of the mark methods; these set its outcome and byte
 * count, set its elapsed time when it is stored, and log a line. summarize groups every entry by
 * element kind and by element type, then by outcome, collecting count and byte sums, and adds up
 * durations per key. The resulting StoreSummary answers count, byte and duration queries with
 * fallbacks for keys that never occurred.
 */
package com.torronix.develocity.artifactcache.obfuscated.stats;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory.CacheStoreResult;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory.CacheStoreResult.Outcome;
import com.torronix.develocity.artifactcache.obfuscated.time.DurationFormatter;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.summarizingLong;

public class StoreOperation extends StatsAggregator {

    /**
     * Every created entry stays here, so one that never receives a mark call is still summarized
     * under STARTED with 0 bytes.
     */
    private final List<StoreEntry> entries = new ArrayList<>();
    /**
     * Captured at construction, so the total duration runs from construction until summarize is
     * called.
     */
    private final Instant startTime = Instant.now();
    private final ConsoleLogger logger;

    public StoreOperation(ConsoleLogger logger) {
        this.logger = logger;

        logger.debug("Starting operation: store");
    }

    public CacheStoreResult summarize() {
        Duration duration = Duration.between(startTime, Instant.now());

        logger.debugFormat("Completed %s store operations in %s ms", entries.size(), duration.toMillis());

        // Builds nested statistics; for example, two image entries stored with 100 and 300 bytes
        // give count 2 and sum 400 under IMAGE_ENTRY then STORED.
        Map<ElementKind, Map<CacheStoreResult.Outcome, LongSummaryStatistics>> elementStats = entries.stream().collect(
            groupingBy(StoreEntry::getEntryKind, groupingBy(StoreEntry::getOutcome, summarizingLong(StoreEntry::getBytes))));
        // Only markStored sets a non-zero duration, so existing, failed and unfinished entries add
        // Duration.ZERO.
        Map<ElementKind, Duration> durationsByKind = sumDurationsByKey(entries, StoreEntry::getEntryKind, StoreEntry::getDuration);

        Map<ElementType, Map<CacheStoreResult.Outcome, LongSummaryStatistics>> elementTypeStats = entries.stream().collect(groupingBy(StoreEntry::getElementType, groupingBy(StoreEntry::getOutcome, summarizingLong(StoreEntry::getBytes))));
        Map<ElementType, Duration> durationsByElementType = sumDurationsByKey(entries, StoreEntry::getElementType, StoreEntry::getDuration);

        return new StoreSummary(elementStats, durationsByKind, elementTypeStats, durationsByElementType, duration);
    }

    /**
     * The counts maps hold full LongSummaryStatistics, so they serve both count and byte-sum
     * queries.
     */
    private record StoreSummary(
        Map<ElementKind, Map<CacheStoreResult.Outcome, LongSummaryStatistics>> countsByKind,
        Map<ElementKind, Duration> durationsByKind,
        Map<ElementType, Map<CacheStoreResult.Outcome, LongSummaryStatistics>> countsByElement,
        Map<ElementType, Duration> durationsByElement,
        Duration totalDuration
    ) implements CacheStoreResult {

        @Override
        public long totalCount() {
            // Sums over every kind and every outcome, including STARTED and FAILED entries; each
            // entry falls under exactly one kind, so none is counted twice.
            return countsByKind.values().stream()
                .flatMap(s -> s.values().stream())
                .mapToLong(LongSummaryStatistics::getCount)
                .sum();
        }

        @Override
        public long totalBytes() {
            return countsByKind.values().stream()
                .flatMap(s -> s.values().stream())
                .mapToLong(LongSummaryStatistics::getSum)
                .sum();
        }

        @Override
        public long countFor(ElementKind type, Outcome outcome) {
            // Falls back to the inherited EMPTY_STATISTICS when the kind, or that outcome for the
            // kind, never occurred.
            return countsByKind.getOrDefault(type, Collections.emptyMap()).getOrDefault(outcome, EMPTY_STATISTICS).getCount();
        }

        @Override
        public long countFor(ElementType type, Outcome outcome) {
            return countsByElement.getOrDefault(type, Collections.emptyMap()).getOrDefault(outcome, EMPTY_STATISTICS).getCount();
        }

        @Override
        public long bytesFor(ElementKind type, Outcome outcome) {
            return countsByKind.getOrDefault(type, Collections.emptyMap()).getOrDefault(outcome, EMPTY_STATISTICS).getSum();
        }

        @Override
        public long bytesFor(ElementType type, Outcome outcome) {
            return countsByElement.getOrDefault(type, Collections.emptyMap()).getOrDefault(outcome, EMPTY_STATISTICS).getSum();
        }

        @Override
        public Duration durationFor(ElementKind type) {
            // Kinds that had no entries report Duration.ZERO.
            return durationsByKind.getOrDefault(type, Duration.ZERO);
        }

        @Override
        public Duration durationFor(ElementType type) {
            return durationsByElement.getOrDefault(type, Duration.ZERO);
        }

        @Override
        public Set<ElementType> elementTypes() {
            return durationsByElement.keySet();
        }

    }

    // Entry without a cache path or content type
    public StoreEntry newEntry(String manifestHash) {
        // The manifest hash becomes the cache key of a manifest image element.
        return addEntry(ElementType.ManifestImageType.getInstance(), manifestHash, Optional.empty(), Optional.empty());
    }

    public StoreEntry newEntry(ElementType elementType, String elementHash, Path path, RootType contentType) {
        return addEntry(elementType, elementHash, Optional.of(path), Optional.of(contentType));
    }

    private StoreEntry addEntry(ElementType elementType, String elementHash, Optional<Path> path, Optional<RootType> contentType) {
        // Each entry logs through the operation's logger.
        StoreEntry entry = new StoreEntry(elementType, elementHash, path, contentType, logger);
        entries.add(entry);
        return entry;
    }

    public static class StoreEntry {

        private final ConsoleLogger logger;

        private final ElementType elementType;
        private final String cacheKey;
        private final Optional<Path> cachePath;
        private final Optional<RootType> contentType;

        /**
         * Null until start is called; markStored throws NullPointerException through
         * requireNonNull if start was skipped.
         */
        @Nullable
        private volatile Instant startedAt;

        Outcome outcome = Outcome.STARTED;
        Duration duration = Duration.ZERO;

        long bytes = 0;

        StoreEntry(ElementType elementType, String cacheKey, Optional<Path> cachePath, Optional<RootType> contentType, ConsoleLogger logger) {
            this.elementType = elementType;
            this.cacheKey = cacheKey;
            this.cachePath = cachePath;
            this.contentType = contentType;
            this.logger = logger;
        }

        /**
         * Calling start again resets the outcome and restarts the timing from now.
         */
        public void start() {
            outcome = Outcome.STARTED;
            startedAt = Instant.now();
        }

        /**
         * For key abc with no type or path, this logs "Stored image (key: abc, <size> in
         * <duration>)".
         */
        public void markStored(long bytes) {
            outcome = Outcome.STORED;
            this.bytes = bytes;
            duration = Duration.between(requireNonNull(startedAt), Instant.now());

            StorageSize size = StorageSize.ofBytes(bytes);
            logger.debugFormat("Stored %s (key: %s%s%s, %s in %s)", kindLabel(), cacheKey, typeSuffix(contentType), pathSuffix(cachePath), size, DurationFormatter.format(duration));
        }

        /**
         * Records bytes but leaves duration unchanged and does not read startedAt, so it works
         * without start.
         */
        public void markExisting(long bytes) {
            outcome = Outcome.EXISTING;
            this.bytes = bytes;

            logger.debugFormat("Content already exists in cache (key: %s%s%s)", cacheKey, typeSuffix(contentType), pathSuffix(cachePath));
        }

        /**
         * Keeps any bytes and duration set earlier, so those still count in the summary under
         * FAILED.
         */
        public void markFailed(String cause) {
            outcome = Outcome.FAILED;

            logger.warnFormat("Could not store %s (key: %s%s%s, reason: %s)", kindLabel(), cacheKey, typeSuffix(contentType), pathSuffix(cachePath), cause);
        }

        /**
         * Logs only the given message and cause, without the key, type or path.
         */
        public void markFailedWithError(String message, Throwable throwable) {
            outcome = Outcome.FAILED;
            logger.errorWithCause(message, throwable);
        }

        private Outcome getOutcome() {
            return outcome;
        }

        private long getBytes() {
            return bytes;
        }

        private ElementType getElementType() {
            return elementType;
        }

        private ElementKind getEntryKind() {
            return elementType.kind();
        }

        private Duration getDuration() {
            return duration;
        }

        private String kindLabel() {
            // IMAGE_ENTRY is labelled "image"; every other kind is labelled "content".
            return getEntryKind() == ElementKind.IMAGE_ENTRY ? "image" : "content";
        }

        private static String pathSuffix(Optional<Path> cachePath) {
            // Yields ", path: /tmp/x" for a path of /tmp/x, and an empty string for manifest
            // entries, which have no path.
            return cachePath.map(p -> ", path: %s".formatted(p)).orElse("");
        }

        private static String typeSuffix(Optional<RootType> contentType) {
            // Yields an empty string when there is no content type, as for manifest entries.
            return contentType.map(t -> ", type: %s".formatted(t.getDisplayName())).orElse("");
        }

    }

}
