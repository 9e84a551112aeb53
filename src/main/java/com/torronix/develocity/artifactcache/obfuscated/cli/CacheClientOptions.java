/*
 * Holds the picocli options that bound the cache client's timeouts, concurrency, HTTP mode and
 * batching, and derives effective values from them. effectiveMaxWaitTime, resolvedConcurrency and
 * httpMode turn raw or unset options into the values callers use. validate checks that every
 * duration is positive. report copies both raw and derived values into a CacheRequestOptions
 * event, but only when that event says it should be committed.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;
import com.torronix.develocity.artifactcache.obfuscated.events.CacheRequestOptions;
import com.torronix.develocity.artifactcache.obfuscated.restore.HttpMode;

import java.nio.file.Path;
import java.time.Duration;

import picocli.CommandLine.Option;

public class CacheClientOptions {

    /**
     * Picocli parses the value as an ISO-8601 Duration, so PT10M means ten minutes.
     */
    @Option(names = "--timeout", paramLabel = "<duration>", description = "Time to wait for the command to complete, in ISO-8601 format (default: '${DEFAULT-VALUE}')", defaultValue = "PT10M")
    public Duration timeout;

    /**
     * Null when the option is absent; effectiveMaxWaitTime then uses --timeout instead.
     */
    @Option(names = "--max-wait-time", paramLabel = "<duration>", description = "Max wait time an operation can spent in the operation timeout bulkhead (set to --timeout by default)", hidden = true)
    @Nullable
    public Duration maxWaitTime;

    @Option(names = "--operation-timeout", paramLabel = "<duration>", description = "Time to wait for an individual operation to complete, in ISO-8601 format (default: '${DEFAULT-VALUE}')", defaultValue = "PT60S")
    public Duration operationTimeout;

    /**
     * Zero and any negative value both mean "derive from processors", because resolvedConcurrency
     * only uses values above zero.
     */
    @Option(names = "--operation-concurrency", paramLabel = "<number>", description = "The maximum integer number of parallel operations to run (by default, or if set to 0: number of processors * operation-concurrency-factor)", defaultValue = "0")
    public int operationConcurrency;

    /**
     * Only read when --operation-concurrency is not positive.
     */
    @Option(names = "--operation-concurrency-factor", paramLabel = "<number>", description = "A factor to multiply the number of processors with to determine the operation concurrency (default: '${DEFAULT-VALUE}')", defaultValue = "1.0")
    public double operationConcurrencyFactor;

    /**
     * Read only by httpMode, and overridden there when --http1-preferred is also set.
     */
    @Option(names = "--http1-compatibility-mode", hidden = true, description = "If enabled, it doesn't assume HTTP/2 support on the route to the Develocity Edge server.", defaultValue = "false")
    boolean http1CompatibilityMode;

    @Option(names = "--http1-preferred", hidden = true, description = "If enabled, it tries to use HTTP/1 and does not attempt to upgrade.", defaultValue = "false")
    boolean http1Preferred;

    @Option(names = "--edge-response-timeout", hidden = true, description = "Time to wait for a response from the Edge, in ISO-8601 format (default: '${DEFAULT-VALUE}')", defaultValue = "PT60S")
    public Duration edgeResponseTimeout;

    @Option(names = "--use-batched-operations", hidden = true, description = "If enabled, it uses batched operations to reduce the number of requests (default: '${DEFAULT-VALUE}')", defaultValue = "false")
    @Deprecated(forRemoval = true)
    public boolean useBatchedOperations;

    /**
     * In this class the value is only passed on to the reported event.
     */
    @Option(names = "--max-keys-per-batch-check", paramLabel = "<number>", description = "The maximum integer number of keys to check per batch request when using batched operations (default: '${DEFAULT-VALUE}')", defaultValue = "50000", hidden = true)
    public int maxKeysPerBatchCheck;

    @Option(names = "--debug-dump-image-directory", paramLabel = "<path>", description = "If set, the image of the cache request will be dumped to the given directory (for debugging purposes only)", hidden = true)
    @Nullable
    public Path debugDumpImageDirectory;

    /**
     * With no --max-wait-time and a timeout of PT10M, this returns PT10M.
     */
    public Duration effectiveMaxWaitTime() {
        return maxWaitTime == null ? timeout : maxWaitTime;
    }

    // Without an explicit value, uses processors * factor, but at least 1
    public int resolvedConcurrency() {
        // The cast truncates and max enforces the floor: 6 processors with factor 1.5 gives 9,
        // while 1 processor with factor 0.5 gives (int) 0.5 = 0, which is raised to 1.
        return operationConcurrency > 0 ? operationConcurrency : Math.max(1, (int) (Runtime.getRuntime().availableProcessors() * operationConcurrencyFactor));
    }

    /**
     * Zero fails each rule, since isPositive is false for it. The max-wait rule checks the
     * effective value, so a non-positive --timeout also fails that rule when --max-wait-time is
     * unset. Concurrency values are not checked here.
     */
    public Validator<CacheClientOptions> validate() {
        return Validator.of(this)
            .require(cliOptions -> cliOptions.timeout.isPositive(), cliOptions -> "--timeout has to be positive but was " + cliOptions.timeout)
            .require(cliOptions -> cliOptions.effectiveMaxWaitTime().isPositive(), cliOptions -> "--max-wait-time has to be positive but was " + cliOptions.effectiveMaxWaitTime())
            .require(cliOptions -> cliOptions.operationTimeout.isPositive(), cliOptions -> "--operation-timeout has to be positive but was " + cliOptions.operationTimeout)
            .require(cliOptions -> cliOptions.edgeResponseTimeout.isPositive(), cliOptions -> "--edge-response-timeout has to be positive but was " + cliOptions.edgeResponseTimeout);
    }

    // Preferring HTTP/1 takes precedence over the compatibility mode
    public HttpMode httpMode() {
        // When both flags are false, this returns HTTP2_PRIOR_KNOWLEDGE.
        return http1Preferred
            ? HttpMode.HTTP1_PREFERRED
            : http1CompatibilityMode ? HttpMode.HTTP1_COMPATIBILITY : HttpMode.HTTP2_PRIOR_KNOWLEDGE;
    }

    public void report() {
        CacheRequestOptions event = new CacheRequestOptions();
        // All field assignments are skipped when the event will not be committed.
        if (event.shouldCommit()) {
            event.globalTimeout = timeout.toString();
            // The raw option is recorded, so an unset max wait time is reported as null rather
            // than as the timeout it falls back to.
            event.maxWaitTime = maxWaitTime == null ? null : maxWaitTime.toString();

            event.operationTimeout = operationTimeout.toString();
            // Both the raw option and the derived value are recorded, so a value of 0 appears next
            // to the concurrency actually used.
            event.operationConcurrency = operationConcurrency;
            event.operationConcurrencyFactor = operationConcurrencyFactor;
            event.effectiveOperationConcurrency = resolvedConcurrency();

            event.httpMode = httpMode().name();
            event.edgeResponseTimeout = edgeResponseTimeout.toString();

            event.maxKeysPerBatchCheck = maxKeysPerBatchCheck;
            event.debugDumpManifestDirectory = debugDumpImageDirectory == null ? null : debugDumpImageDirectory.toString();

            event.commit();
        }
    }

}
