/*
 * JFR event summarising a store run for one content type. It records how many artifacts were
 * processed and how many were stored, already present or failed, with byte totals for stored and
 * existing content and the time spent. It carries the same counters as the per-cache StoreMetrics
 * event, keyed by content type instead of cache type.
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
@Description("Event that tracks metrics for a specific content type during store.")
@Label("Store Content Type Metrics")
@Name(ContentTypeStoreMetrics.EVENT_NAME)
@StackTrace(false)
public class ContentTypeStoreMetrics extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.StoreContentTypeMetrics";

    @Label("Content Type")
    @Description("The content type name.")
    public String contentType;

    @Label("Artifacts Count")
    @Description("The total number of artifacts processed.")
    public long artifactsCount;

    @Label("Stored Count")
    @Description("The number of artifacts successfully stored in the cache.")
    public long storedCount;

    // @DataAmount makes JFR tools format this value as bytes.
    @Label("Stored Data")
    @Description("The total number of bytes successfully stored in the cache.")
    @DataAmount
    public long storedBytes;

    @Label("Existing Count")
    @Description("The number of artifacts that were already present in the cache.")
    public long existingCount;

    @Label("Existing Data")
    @Description("The total number of bytes that were already present in the cache.")
    @DataAmount
    public long existingBytes;

    @Label("Failed Count")
    @Description("The number of artifacts that failed to be stored in the cache.")
    public long failedCount;

    // @Timespan(MILLISECONDS) means the value must be assigned in milliseconds; a nanosecond value
    // would display a million times too long.
    @Label("Serial Duration")
    @Description("The serial duration for processing this content type.")
    @Timespan(Timespan.MILLISECONDS)
    public long serialDuration;

}
