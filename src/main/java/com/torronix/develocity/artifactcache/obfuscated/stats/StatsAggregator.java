/*
 * Supplies the grouping collectors that build restore summaries. One sums durations per key; the
 * other nests LongSummaryStatistics of sizes per key and then per outcome. Both return maps
 * holding only keys seen in the input, so lookups fall back to EMPTY_STATISTICS or Duration.ZERO.
 */
package com.torronix.develocity.artifactcache.obfuscated.stats;

import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory.CacheRestoreResult.Outcome;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperationRecorder.RestoreOperation;

import java.time.Duration;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

class StatsAggregator {

	/**
	 * Shared default for missing groups: its count and sum are 0, while its min and max are
	 * Long.MAX_VALUE and Long.MIN_VALUE, as for any empty LongSummaryStatistics.
	 */
	static final LongSummaryStatistics EMPTY_STATISTICS = new LongSummaryStatistics();

	static <K, T> Map<K, Duration> sumDurationsByKey(
		List<T> input,
		Function<T, K> keyExtractor,
		Function<T, Duration> durationExtractor
	) {
		// Reduction starts from Duration.ZERO, so two operations of 2 s and 3 s under one key give
		// 5 s.
		return input.stream().collect(
			Collectors.groupingBy(
				keyExtractor,
				Collectors.reducing(
					Duration.ZERO,
					durationExtractor,
					Duration::plus
				)
			)
		);
	}

	protected <K> Map<K, Map<Outcome, LongSummaryStatistics>> summarizeBySizeAndState(
		List<RestoreOperation> input,
		Function<RestoreOperation, K> keyExtractor,
		Function<RestoreOperation, Outcome> stateExtractor,
		ToLongFunction<RestoreOperation> sizeExtractor
	) {
		// For example, three operations of one kind, two RESTORED with 100 and 300 bytes and one
		// NOT_FOUND, give RESTORED count 2 with sum 400 and NOT_FOUND count 1 with sum 0.
		return input.stream().collect(
			Collectors.groupingBy(
				keyExtractor,
				Collectors.groupingBy(
					stateExtractor,
					Collectors.summarizingLong(sizeExtractor)
				)
			)
		);
	}
}
