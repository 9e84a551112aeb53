/*
 * Defines a JFR event that is committed when an npm index-v5 bucket file yields zero structurally
 * parseable entries. It records the file name, its size and how many lines were inspected, so a
 * possible format change shows up in a recording.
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
 * Emitted when an npm {@code index-v5} bucket file produces zero structurally parseable
 * entries, a sign of possible cacache format drift.
 */
@Category({ "Develocity", "Cache" })
@Name(NpmIndexV5BucketParseDriftEvent.EVENT_NAME)
@Label("Npm Cacache Bucket Parse Drift")
@Description("Fired when a cacache index-v5 bucket file produces zero structurally parseable entries; signals possible cacache format drift.")
@StackTrace(false)
public class NpmIndexV5BucketParseDriftEvent extends Event {

    // Used as the @Name value, so consumers can filter recordings by this exact string.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.NpmIndexV5BucketParseDrift";

    @Label("File Name")
    public @Nullable String fileName = null;

    // Starts at -1L to mark a size that was never assigned. Unlike the other size fields it has no
    // @DataAmount, so tools show it as a plain number.
    @Label("File Size Bytes")
    public long fileSizeBytes = -1L;

    // Because the event fires on zero parsed entries, a positive value here means the file had
    // lines but none matched the expected structure.
    @Label("Lines Inspected")
    public int linesInspected = -1;
}
