/*
 * Defines a JFR event holding restore counts, restored bytes and serial processing time for one
 * cache type. It mirrors RestoreContentTypeMetricsEvent field for field but is keyed by cacheType.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

@Category({"Develocity", "Metrics"})
@Description("Event that tracks metrics for artifact cache or setup cache during restore.")
@Label("Restore Metrics")
@Name(RestoreMetricsEvent.EVENT_NAME)
@StackTrace(false)
public class RestoreMetricsEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RestoreMetrics";

    // A free-form String: nothing in this class limits it to the two values named in the
    // description, so readers must match the exact text callers set.
    @Label("Type")
    @Description("The type of cache: 'artifact-cache' or 'setup-cache'.")
    public String cacheType;

    @Label("Artifacts Count")
    @Description("The total number of artifacts processed.")
    public long artifactsCount;

    @Label("Restored Count")
    @Description("The number of artifacts successfully restored from the cache.")
    public long restoredCount;

    @Label("Restored Data")
    @Description("The total number of bytes successfully restored from the cache.")
    @DataAmount
    public long restoredData;

    @Label("Not Found Count")
    @Description("The number of artifacts that were not found in the cache.")
    public long notFoundCount;

    @Label("Skipped Count")
    @Description("The number of artifacts that were skipped during restore.")
    public long skippedCount;

    @Label("Failed Count")
    @Description("The number of artifacts that failed to be restored from the cache.")
    public long failedCount;

    // Recorded with a millisecond unit, so a value of 250 reads as 250 ms in JFR tools. The caller
    // has to convert any nanosecond timing before setting it.
    @Label("Serial Duration")
    @Description("The serial duration for processing this cache type.")
    @Timespan(Timespan.MILLISECONDS)
    public long serialDuration;

}
