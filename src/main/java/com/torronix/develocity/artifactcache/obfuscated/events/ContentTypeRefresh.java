/*
 * JFR event for refreshing one content element type. It compares the type's size at inception with
 * its current size and records a generation number and a free-text reason.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timestamp;

@Category({"Develocity", "Refresh"})
@Description("Event that tracks the refresh of a content element type.")
@Label("Content Type Refresh")
@Name(ContentTypeRefresh.EVENT_NAME)
@StackTrace(false)
public class ContentTypeRefresh extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.ContentTypeRefresh";

    @Label("Content Name")
    public String contentName;

    // A @Timestamp, so JFR expects milliseconds since the epoch.
    @Label("Inception Date")
    @Timestamp
    public long inceptionDate;

    // Compared with currentSize, this shows growth since inception; for example, 100 MB then 150
    // MB is a 50 MB increase.
    @Label("Inception Size")
    @DataAmount
    public long inceptionSize;

    @Label("Current Size")
    @DataAmount
    public long currentSize;

    @Label("Generation")
    public int generation;

    @Label("Reason")
    public String reason;
}
