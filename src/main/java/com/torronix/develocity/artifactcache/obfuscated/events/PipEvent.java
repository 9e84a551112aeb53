/*
 * Defines a JFR event that counts the pip content entries that were missing or failed when
 * restoring an image an earlier store saved only in part. Callers set the two counts and commit
 * it.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that records when a prior store wrote a partial pip image, so some content entries were missing or failed on restore.")
@Label("Pip Partial Restore")
@Name(PipEvent.EVENT_NAME)
@StackTrace(false)
public class PipEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.PipPartialRestore";

    // Both counts are longs that stay 0 unless set, so an event committed without them reports no
    // missing or failed entries.
    @Label("Not Found Content Entries")
    @Description("Number of pip content entries not found during restore.")
    public long notFoundContentEntries;

    @Label("Failed Content Entries")
    @Description("Number of pip content entries that failed during restore.")
    public long failedContentEntries;

}
