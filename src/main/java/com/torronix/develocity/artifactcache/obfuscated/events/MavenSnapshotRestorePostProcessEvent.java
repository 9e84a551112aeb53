/*
 * Defines a JFR event for the post-processing step after a Maven snapshot directory is restored.
 * It records the directory and how many -SNAPSHOT named copies were made from timestamped files,
 * and captures no stack trace.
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
 * Event that tracks the post-processing of a restored Maven snapshot directory, including
 * creation of {@code -SNAPSHOT} named copies from timestamped files.
 */
@Category({ "Develocity", "Cache" })
@Name(MavenSnapshotRestorePostProcessEvent.EVENT_NAME)
@Label("Maven Snapshot Restore Post-Process")
@Description("Event that tracks the post-processing of a restored Maven snapshot directory, including creation of -SNAPSHOT named copies from timestamped files.")
@StackTrace(false)
public class MavenSnapshotRestorePostProcessEvent extends Event {

    // Used as the @Name value, so consumers can filter recordings by this exact string.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.MavenSnapshotRestorePostProcess";

    // Kept as a String because JFR fields accept primitives and String but not Path.
    @Label("Element Directory")
    @Description("The absolute path to the restored snapshot version directory.")
    public @Nullable String elementDirectory;

    // Counts the copies created, not the files examined. 0 is both the default and a valid result
    // when no timestamped file needed a copy.
    @Label("Files Copied")
    @Description("The number of -SNAPSHOT named copies created from timestamped files.")
    public int filesCopied;

}
