/*
 * JFR event capturing the cache request settings in effect for one command execution, so a
 * recording shows which timeouts, concurrency limits and HTTP mode a run used. Durations are
 * stored as ISO-8601 strings rather than JFR timespans. The nullable ones are null if never
 * assigned.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "CLI"})
@Description("Captures the used cache request options for a command execution.")
@Label("Cache Request Options")
@Name(CacheRequestOptions.EVENT_NAME)
@StackTrace(false)
public class CacheRequestOptions extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.CacheRequestOptions";

    // Kept as text, so readers must parse it themselves; JFR does not treat it as a duration.
    @Description("Global timeout used for the cache request (ISO-8601 string).")
    @Label("Global Timeout")
    @Nullable
    public String globalTimeout;

    @Description("Max wait time for bulkhead (ISO-8601 string).")
    @Label("Max Wait Time")
    @Nullable
    public String maxWaitTime;

    @Description("Timeout for individual operations (ISO-8601 string).")
    @Label("Operation Timeout")
    @Nullable
    public String operationTimeout;

    @Description("Maximum number of parallel operations.")
    @Label("Operation Concurrency")
    public int operationConcurrency;

    @Description("Factor to multiply the number of processors with to determine the operation concurrency.")
    @Label("Operation Concurrency Factor")
    public double operationConcurrencyFactor;

    // Recorded separately from the configured limit and factor, so a recording shows both the
    // inputs and the concurrency actually applied.
    @Description("Effective maximum number of parallel operations (calculated value).")
    @Label("Effective Operation Concurrency")
    public int effectiveOperationConcurrency;

    @Description("HTTP mode preference.")
    @Label("HTTP Mode")
    @Nullable
    public String httpMode;

    @Description("Timeout for edge response (ISO-8601 string).")
    @Label("Edge Response Timeout")
    @Nullable
    public String edgeResponseTimeout;

    // Int fields default to 0, so a 0 in a recording may also mean the value was never assigned.
    @Description("Maximum keys per batch check (for batched operations).")
    @Label("Max Keys Per Batch Check")
    public int maxKeysPerBatchCheck;

    @Description("Path to debug dump manifest directory, if any.")
    @Label("Debug Dump Manifest Directory")
    @Nullable
    public String debugDumpManifestDirectory;

}
