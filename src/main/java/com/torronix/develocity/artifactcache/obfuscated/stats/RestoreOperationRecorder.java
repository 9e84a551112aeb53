/*
 * Records one RestoreOperation for each cache entry that a restore handles and folds them into a
 * RestoreSummary at the end. A caller gets an operation from startEntry, calls start before
 * fetching, then marks it restored, not found, skipped or failed. Each mark sets the outcome and
 * logs one line. summarize groups all recorded operations twice, once by element kind and once by
 * element type. Each grouping yields per-outcome count and byte statistics plus summed durations,
 * and the total time is measured from the recorder's construction.
 */
package com.torronix.develocity.artifactcache.obfuscated.stats;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory.CacheRestoreResult;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory.CacheRestoreResult.Outcome;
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RestoreOperationRecorder extends StatsAggregator {

	/**
	 * Holds every started entry, including ones never marked, which stay STARTED with zero bytes
	 * and zero duration.
	 */
	private final List<RestoreOperation> operations = new ArrayList<>();
	/**
	 * Set at construction, so the summary's overall duration covers the recorder's whole life
	 * rather than just the span of its entries.
	 */
	private final Instant startedAt = Instant.now();
	private final ConsoleLogger logger;

	public RestoreOperationRecorder(ConsoleLogger logger) {
		this.logger = logger;
		logger.debug("Starting operation: restore");
	}

	public CacheRestoreResult summarize(
		@Nullable String usedManifestName,
		@Nullable String refreshReason
	) {
		Duration duration = Duration.between(startedAt, Instant.now());
		logger.debugFormat("Completed %s restore operations in %s ms", operations.size(), duration.toMillis());
		// The byte statistics cover every outcome, but only markRestored sets bytes, so other
		// outcomes add to the counts while adding zero to the sums.
		return new RestoreSummary(
			usedManifestName,
			refreshReason,
			summarizeBySizeAndState(
				operations,
				RestoreOperation::entryKind,
				RestoreOperation::getOutcome,
				RestoreOperation::getBytes
			),
			sumDurationsByKey(
				operations,
				RestoreOperation::entryKind,
				RestoreOperation::getDuration
			),
			summarizeBySizeAndState(
				operations,
				RestoreOperation::getEntryType,
				RestoreOperation::getOutcome,
				RestoreOperation::getBytes
			),
			sumDurationsByKey(
				operations,
				RestoreOperation::getEntryType,
				RestoreOperation::getDuration
			),
			duration
		);
	}

	/**
	 * Both optionals on the resulting summary are empty.
	 */
	public CacheRestoreResult summarize() {
		return summarize(null, null);
	}

	/**
	 * Manifest image entries have no path or root type, so their log lines leave those parts out.
	 */
	public RestoreOperation startEntry(String cacheKey) {
		return addEntry(ElementType.ManifestImageType.getInstance(), cacheKey, Optional.empty(), Optional.empty());
	}

	public RestoreOperation startEntry(ElementType entryType, String cacheKey, Path path, RootType contentType) {
		return addEntry(entryType, cacheKey, Optional.of(path), Optional.of(contentType));
	}

	/**
	 * Each call adds a new operation, even for a key already recorded, so a repeated key is
	 * counted twice.
	 */
	private RestoreOperation addEntry(ElementType entryType, String cacheKey, Optional<Path> path, Optional<RootType> contentType) {
		RestoreOperation operation = new RestoreOperation(entryType, cacheKey, path, contentType, logger);
		operations.add(operation);
		return operation;
	}

	public record RestoreSummary(
		@Nullable String manifestName,
		@Nullable String refreshReason,
		Map<ElementKind, Map<Outcome, LongSummaryStatistics>> entryKindStats,
		Map<ElementKind, Duration> entryKindDurations,
		Map<ElementType, Map<Outcome, LongSummaryStatistics>> entryTypeStats,
		Map<ElementType, Duration> entryTypeDurations,
		Duration duration
	) implements CacheRestoreResult {

		@Override
		public long totalCount() {
			// Every operation sits under exactly one kind and outcome, so this equals the number
			// of recorded operations, or 0 when there are none.
			return entryKindStats.values().stream()
				.flatMap(it -> it.values().stream())
				.mapToLong(LongSummaryStatistics::getCount)
				.sum();
		}

		@Override
		public long totalBytes() {
			// Sums bytes across all outcomes; since only markRestored sets bytes, the other
			// outcomes contribute 0 unless a restored operation was marked again later.
			return entryKindStats.values().stream()
				.flatMap(it -> it.values().stream())
				.mapToLong(LongSummaryStatistics::getSum)
				.sum();
		}

		@Override
		public long countByEntryKind(ElementKind entryKind, Outcome outcome) {
			// A kind or outcome with no operations falls back to the shared empty statistics and
			// yields 0.
			return entryKindStats.getOrDefault(entryKind, Collections.emptyMap())
				.getOrDefault(outcome, StatsAggregator.EMPTY_STATISTICS)
				.getCount();
		}

		@Override
		public long countByEntryType(ElementType entryType, Outcome outcome) {
			return entryTypeStats.getOrDefault(entryType, Collections.emptyMap())
				.getOrDefault(outcome, StatsAggregator.EMPTY_STATISTICS)
				.getCount();
		}

		@Override
		public long bytesByEntryKind(ElementKind entryKind, Outcome outcome) {
			return entryKindStats.getOrDefault(entryKind, Collections.emptyMap())
				.getOrDefault(outcome, StatsAggregator.EMPTY_STATISTICS)
				.getSum();
		}

		@Override
		public long bytesByEntryType(ElementType entryType, Outcome outcome) {
			return entryTypeStats.getOrDefault(entryType, Collections.emptyMap())
				.getOrDefault(outcome, StatsAggregator.EMPTY_STATISTICS)
				.getSum();
		}

		@Override
		public Duration durationByEntryKind(ElementKind entryKind) {
			// A kind with no operations reports Duration.ZERO.
			return entryKindDurations.getOrDefault(entryKind, Duration.ZERO);
		}

		@Override
		public Duration durationByEntryType(ElementType entryType) {
			return entryTypeDurations.getOrDefault(entryType, Duration.ZERO);
		}

		@Override
		public Set<ElementType> entryTypes() {
			// Durations are grouped over all operations, so every type with at least one operation
			// appears here, whatever its outcome.
			return entryTypeDurations.keySet();
		}

		@Override
		public Optional<String> optionalManifestName() {
			return Optional.ofNullable(manifestName);
		}

		@Override
		public Optional<String> optionalRefreshReason() {
			return Optional.ofNullable(refreshReason);
		}
	}

	/**
	 * Holds the mutable state of one entry's restore; the summary reads its outcome, bytes and
	 * duration through the private getters.
	 */
	public static class RestoreOperation {

		private final ConsoleLogger logger;
		private final String cacheKey;
		private final Optional<Path> cachePath;
		private final Optional<RootType> contentType;
		private final ElementType entryType;

		@Nullable
		private volatile Instant startedAt;

		Outcome outcome = Outcome.STARTED;
		Duration duration = Duration.ZERO;
		long bytes = 0L;

		RestoreOperation(
			ElementType entryType,
			String cacheKey,
			Optional<Path> cachePath,
			Optional<RootType> contentType,
			ConsoleLogger logger
		) {
			this.entryType = entryType;
			this.cacheKey = cacheKey;
			this.cachePath = cachePath;
			this.contentType = contentType;
			this.logger = logger;
		}

		public void start() {
			// Resets the outcome, so an operation can be started again; the new start time
			// replaces the old one.
			outcome = Outcome.STARTED;
			startedAt = Instant.now();
		}

		public void markRestored(long bytes) {
			outcome = Outcome.RESTORED;
			this.bytes = bytes;
			// Measures from the latest start to now, for example 2.5 s when marked 2500 ms after
			// start; the other marks leave duration at Duration.ZERO.
			duration = Duration.between(Objects.requireNonNull(startedAt), Instant.now());
			StorageSize readableSize = StorageSize.ofBytes(bytes);
			logger.debugFormat("Restored %s (key: %s%s%s, %s in %s)", typeLabel(), cacheKey, contentTypeLog(contentType), toCachePathLog(cachePath), readableSize, DurationFormatter.format(duration));
		}

		public void markNotFound() {
			outcome = Outcome.NOT_FOUND;
			// Capitalizing the label makes the message begin with Image or Content.
			logger.debugFormat("%s not found in cache (key: %s%s%s)", StringUtils.capitalize(typeLabel()), cacheKey, contentTypeLog(contentType), toCachePathLog(cachePath));
		}

		public void markSkipped() {
			outcome = Outcome.SKIPPED;
			logger.debugFormat("Content already exists in target (key: %s%s%s)", cacheKey, contentTypeLog(contentType), toCachePathLog(cachePath));
		}

		public void markFailed(String reason) {
			outcome = Outcome.FAILED;
			logger.warnFormat("Could not restore %s (key: %s%s%s, reason: %s)", typeLabel(), cacheKey, contentTypeLog(contentType), toCachePathLog(cachePath), reason);
		}

		/**
		 * This overload logs only the given message and cause, without the key, path or root type.
		 */
		public void markFailed(String message, Throwable failure) {
			outcome = Outcome.FAILED;
			logger.errorWithCause(message, failure);
		}

		private Outcome getOutcome() {
			return outcome;
		}

		private long getBytes() {
			return bytes;
		}

		private Duration getDuration() {
			return duration;
		}

		private ElementType getEntryType() {
			return entryType;
		}

		private ElementKind entryKind() {
			return entryType.kind();
		}

		private String typeLabel() {
			// Only the IMAGE_ENTRY kind is labelled image; every other kind is labelled content.
			return entryKind() == ElementKind.IMAGE_ENTRY ? "image" : "content";
		}

		private static String toCachePathLog(Optional<Path> cachePath) {
			// Both helpers return either a fragment that starts with a comma or an empty string,
			// so the format strings can place them right after the key.
			return cachePath.map(path -> ", path: %s".formatted(path)).orElse("");
		}

		private static String contentTypeLog(Optional<RootType> contentType) {
			return contentType.map(type -> ", type: %s".formatted(type.getDisplayName())).orElse("");
		}
	}
}
