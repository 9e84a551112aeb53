/*
 * JFR event recording one batch of cache-key calculations. Its only payload is a key count; start
 * time and duration come from the Event base class when begin, end and commit are used.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that tracks the batch calculation of cache keys.")
@Label("Cache Batch Cache Key Calculation")
@Name(BatchCacheKeyCalculation.EVENT_NAME)
@StackTrace(false)
public class BatchCacheKeyCalculation extends Event {

    // Event type name used in recordings. @Name sets it apart from the Java class name.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.BatchCacheKeyCalculation";

    @Label("Number of Keys Calculated")
    @Description("The number of cache keys that were calculated in this batch operation.")
    public long keyCount = 0;

}
