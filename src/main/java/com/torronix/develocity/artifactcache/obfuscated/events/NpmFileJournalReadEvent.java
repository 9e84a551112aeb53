/*
 * Defines a JFR event for one read of an npm file access journal. It records the journal type and
 * file name, the number of entries read and any error, and captures no stack trace.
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
 * Event that tracks the reading of an npm file access journal.
 */
@Category({ "Develocity", "Cache" })
@Name(NpmFileJournalReadEvent.EVENT_NAME)
@Label("Npm File Journal Read")
@Description("Event that tracks the reading of an npm file access journal.")
@StackTrace(false)
public class NpmFileJournalReadEvent extends Event {

    // Used as the @Name value, so consumers can select this event type by this string.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.NpmFileJournalRead";

    // Lets one event type cover several kinds of npm journal. It stays null when the emitter
    // leaves it unset.
    @Label("Journal Type")
    public @Nullable String journalType = null;

    @Label("File Name")
    public @Nullable String fileName = null;

    // Starts at -1 so a count that was never assigned differs from a journal that held 0 entries.
    @Label("Entry Count")
    public int entryCount = -1;

    @Label("Error Message")
    public @Nullable String errorMessage = null;
}
