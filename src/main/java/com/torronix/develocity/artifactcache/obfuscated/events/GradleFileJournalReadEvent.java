/*
 * Defines a JFR event type for one read of the Gradle file access journal. It records whether the
 * journal was found, its size, how many entries it held and any error text, and captures no stack
 * trace.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * Event that tracks the reading of the Gradle file access journal.
 */
@Category({ "Develocity", "Cache" })
@Name(GradleFileJournalReadEvent.EVENT_NAME)
@Label("Gradle File Journal Read")
@Description("Event that tracks the reading of the Gradle file access journal.")
@StackTrace(false)
public class GradleFileJournalReadEvent extends Event {
    // Used as the @Name value, so recording settings and consumers can select this event by this
    // exact string.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.GradleFileJournalRead";

    @Label("Found Journal")
    public boolean foundJournal = false;

    // Starts at -1 so a size that was never assigned can be told apart from an empty file.
    // @DataAmount makes tools show it in bytes.
    @DataAmount
    @Label("File Size")
    public long fileSize = -1;

    @Label("Entry Count")
    public int entryCount = -1;

    @Label("Error Message")
    public String errorMessage = null;

}
