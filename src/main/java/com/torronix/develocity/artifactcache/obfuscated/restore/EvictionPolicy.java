/*
 * Decides whether a cached content entry has outgrown its configured limits. Each policy's check
 * returns a human-readable reason to evict, or empty to keep the entry. The create factory turns
 * nullable configuration into a single policy: no policy, one unwrapped limit, or a composite that
 * reports the first limit exceeded. FullRefresh skips per-entry evaluation, so callers must ask
 * requiresFullRefresh before calling check.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.ContentEntryMetadata;
import com.torronix.develocity.artifactcache.obfuscated.time.PeriodFormatter;
import com.torronix.enterprise.java.storage.StorageSize;

import java.time.Clock;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public sealed interface EvictionPolicy
        permits EvictionPolicy.GenerationLimit, EvictionPolicy.AgeLimit, EvictionPolicy.SizeGrowthLimit,
                EvictionPolicy.PercentGrowthLimit, EvictionPolicy.NoLimit, EvictionPolicy.FullRefresh,
                EvictionPolicy.CompositePolicy {

    Optional<String> check(ContentEntryMetadata metadata);

    /**
     * Whether this policy always triggers a full refresh instead of evaluating
     * the metadata of individual elements.
     */
    default boolean requiresFullRefresh() {
        return false;
    }

    // ---- Concrete policy implementations ----

    record GenerationLimit(int generations) implements EvictionPolicy {
        @Override
        public Optional<String> check(ContentEntryMetadata metadata) {
            // The comparison is strict, so a limit of 3 keeps generation 3 and evicts generation
            // 4.
            if (metadata.generation() > generations) {
                return Optional.of(
                        "Cache has reached generation %d, which exceeds the limit of %d generations."
                                .formatted(metadata.generation(), generations));
            }
            return Optional.empty();
        }
    }

    record AgeLimit(Period period, Clock clock) implements EvictionPolicy {
        @Override
        public Optional<String> check(ContentEntryMetadata metadata) {
            Instant now = ZonedDateTime.now(clock).toInstant();
            // The inception instant is converted to a UTC date-time before the period is added,
            // because Instant.plus rejects Period units of months and years while ZonedDateTime
            // accepts them.
            Instant cutoff = ZonedDateTime.ofInstant(
                    metadata.inceptionDate(), ZoneOffset.UTC).plus(period).toInstant();
            // An entry exactly at the cutoff is kept; only a cutoff strictly earlier than now
            // evicts it.
            if (cutoff.isBefore(now)) {
                return Optional.of(
                        "Cache was created on " + metadata.inceptionDate() +
                        ", which is more than " + PeriodFormatter.format(period) + " ago.");
            }
            return Optional.empty();
        }
    }

    record SizeGrowthLimit(long limitBytes) implements EvictionPolicy {
        @Override
        public Optional<String> check(ContentEntryMetadata metadata) {
            // A size of -1 marks an unknown size, and the policy then abstains instead of
            // guessing. A shrinking cache gives negative growth and never exceeds a non-negative
            // limit.
            if (metadata.inceptionSize() == -1 || metadata.currentSize() == -1) {
                return Optional.empty();
            }
            // For example, inception 100 MB, current 160 MB and limit 50 MB give growth of 60 MB,
            // which is over the limit, so the entry is evicted.
            long growth = metadata.currentSize() - metadata.inceptionSize();
            if (growth > limitBytes) {
                return Optional.of(
                        "Cache size grew by " + StorageSize.ofBytes(growth) +
                        ", which exceeds the limit of " + StorageSize.ofBytes(limitBytes) + ".");
            }
            return Optional.empty();
        }
    }

    record PercentGrowthLimit(double limitPercent) implements EvictionPolicy {
        @Override
        public Optional<String> check(ContentEntryMetadata metadata) {
            // An inception size of zero or below is excluded because it is the divisor below; an
            // unknown current size (-1) also abstains.
            if (metadata.inceptionSize() <= 0 || metadata.currentSize() == -1) {
                return Optional.empty();
            }
            // The difference is cast to double before dividing, or integer division would
            // truncate. For example, 200 to 250 bytes gives 50 / 200 * 100 = 25.0, which trips a
            // 20% limit; long division would give 0.
            double growthPercent = ((double) (metadata.currentSize() - metadata.inceptionSize())
                    / metadata.inceptionSize()) * 100;
            if (growthPercent > limitPercent) {
                return Optional.of(
                        "Cache size grew by %.1f%% (%s -> %s), which exceeds the limit of %.1f%%."
                                .formatted(growthPercent,
                                        StorageSize.ofBytes(metadata.inceptionSize()),
                                        StorageSize.ofBytes(metadata.currentSize()),
                                        limitPercent));
            }
            return Optional.empty();
        }
    }

    record NoLimit() implements EvictionPolicy {
        /**
         * A single shared instance, returned by both create and none.
         */
        static final NoLimit INSTANCE = new NoLimit();

        @Override
        public Optional<String> check(ContentEntryMetadata metadata) {
            return Optional.empty();
        }
    }

    record FullRefresh() implements EvictionPolicy {
        @Override
        public Optional<String> check(ContentEntryMetadata metadata) {
            // Calling check here is a contract breach: callers must branch on requiresFullRefresh
            // first. The create factory never places FullRefresh inside a composite.
            throw new IllegalStateException(
                    "Now policy should always trigger a full refresh, so individual element metadata should never be evaluated.");
        }

        @Override
        public boolean requiresFullRefresh() {
            return true;
        }
    }

    /**
     * Returns the first reason reported by any of its sub-policies.
     */
    record CompositePolicy(List<EvictionPolicy> policies) implements EvictionPolicy {
        @Override
        public Optional<String> check(ContentEntryMetadata metadata) {
            // The stream is lazy, so sub-policies run in list order and evaluation stops at the
            // first reason. An empty list yields empty.
            return policies.stream()
                    .map(policy -> policy.check(metadata))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findFirst();
        }
    }

    // ---- Factory ----

    /**
     * Creates a policy from configuration.
     *
     * @param generations       max number of cache generations, or null (no limit)
     * @param period            max age since inception, or null (no limit)
     * @param sizeLimitDelta    max absolute size growth, or null (no limit)
     * @param sizeLimitPercent  max percentage size growth, or null (no limit)
     * @param refreshNow        if true, returns a policy that always triggers a full refresh
     */
    static EvictionPolicy create(
            @Nullable Integer generations,
            @Nullable Period period,
            @Nullable StorageSize sizeLimitDelta,
            @Nullable Double sizeLimitPercent,
            boolean refreshNow,
            Clock clock) {

        // A refresh request overrides every other limit that was passed.
        if (refreshNow) {
            return new FullRefresh();
        }

        // The insertion order below fixes the order in which a composite reports reasons:
        // generation, age, absolute growth, then percentage growth.
        var policies = new ArrayList<EvictionPolicy>();
        if (generations != null) policies.add(new GenerationLimit(generations));
        if (period != null) policies.add(new AgeLimit(period, clock));
        if (sizeLimitDelta != null) policies.add(new SizeGrowthLimit(sizeLimitDelta.getBytes()));
        if (sizeLimitPercent != null) policies.add(new PercentGrowthLimit(sizeLimitPercent));

        // A lone limit is returned unwrapped. List.copyOf gives the composite an unmodifiable
        // snapshot that later changes to the local list cannot affect.
        return switch (policies.size()) {
            case 0 -> NoLimit.INSTANCE;
            case 1 -> policies.getFirst();
            default -> new CompositePolicy(List.copyOf(policies));
        };
    }

    /**
     * Equivalent to create with every limit null and refreshNow false.
     */
    static EvictionPolicy none() {
        return NoLimit.INSTANCE;
    }
}
