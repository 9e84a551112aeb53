/*
 * Defines a JFR event for one read of a pip file access journal, holding the file name, how many
 * entries were read and any error message.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that tracks the reading of a pip file access journal.")
@Label("Pip File Journal Read")
@Name(PipFileJournalRead.EVENT_NAME)
@StackTrace(false)
public class PipFileJournalRead extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.PipFileJournalRead";

    @Label("File Name")
    @Nullable
    public String fileName = null;

    // Starts at -1 rather than 0, so a recorded -1 means no count was set. That stays
    // distinguishable from a journal that held zero entries.
    @Label("Entry Count")
    public int entryCount = -1;

    @Label("Error Message")
    @Nullable
    public String errorMessage = null;

}
