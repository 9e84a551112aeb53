/*
 * Defines a JFR event holding restore counts, restored bytes and serial time for one content type.
 * It has the same counters as RestoreMetricsEvent but is keyed by content type instead of cache
 * type.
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
@Description("Event that tracks metrics for a specific content type during restore.")
@Label("Restore Content Type Metrics")
@Name(RestoreContentTypeMetricsEvent.EVENT_NAME)
@StackTrace(false)
public class RestoreContentTypeMetricsEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RestoreContentTypeMetrics";

    @Label("Content Type")
    @Description("The content type name.")
    public String contentType;

    // Nothing here ties the counters together; artifactsCount is not checked against the sum of
    // the restored, not found, skipped and failed counts.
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

    // The millisecond unit tells JFR tools how to show the value, so callers must put milliseconds
    // here. A value of 1500 shows as 1.5 s, and a nanosecond value would read a million times too
    // long.
    @Label("Serial Duration")
    @Description("The serial duration for processing this content type.")
    @Timespan(Timespan.MILLISECONDS)
    public long serialDuration;

}
