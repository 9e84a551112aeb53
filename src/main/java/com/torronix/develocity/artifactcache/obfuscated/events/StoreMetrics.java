/*
 * JFR event summarising a store run for one cache type. It counts processed artifacts and how many
 * were stored, already present or failed, with byte totals and the time spent. Its counters match
 * the per-content-type store metrics event, so figures can be viewed per cache and per content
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
@Description("Event that tracks metrics for artifact cache or setup cache during store.")
@Label("Store Metrics")
@Name(StoreMetrics.EVENT_NAME)
@StackTrace(false)
public class StoreMetrics extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.StoreMetrics";

    // Free text: the class holds no check on its value, so whatever string is assigned is recorded
    // as is.
    @Label("Type")
    @Description("The type of cache: 'artifact-cache' or 'setup-cache'.")
    public String cacheType;

    @Label("Artifacts Count")
    @Description("The total number of artifacts processed.")
    public long artifactsCount;

    @Label("Stored Count")
    @Description("The number of artifacts successfully stored in the cache.")
    public long storedCount;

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

    // Milliseconds per @Timespan, so a 2.5-second run is stored as 2500.
    @Label("Serial Duration")
    @Description("The serial duration for processing this cache type.")
    @Timespan(Timespan.MILLISECONDS)
    public long serialDuration;

}
