/*
 * Defines a JFR event for one read of a Maven file access journal. It records the journal file
 * name, the number of entries read and any error message, and captures no stack trace.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * Event that tracks the reading of the Maven file access journal.
 */
@Category({ "Develocity", "Cache" })
@Name(MavenFileJournalReadEvent.EVENT_NAME)
@Label("Maven File Journal Read")
@Description("Event that tracks the reading of the Maven file access journal.")
@StackTrace(false)
public class MavenFileJournalReadEvent extends Event {
    // Used as the @Name value, so consumers can select this event type by this string.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.MavenFileJournalRead";

    @Label("File Name")
    public @Nullable String fileName = null;

    // Starts at -1 so a count that was never assigned is distinct from an empty journal with 0
    // entries.
    @Label("Entry Count")
    public int entryCount = -1;

    @Label("Error Message")
    public String errorMessage = null;

}
