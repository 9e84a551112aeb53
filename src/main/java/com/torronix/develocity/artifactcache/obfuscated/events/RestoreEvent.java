/*
 * Defines a JFR event summarizing one run of the restore command: the dry-run flag, entry counts
 * and restored bytes, the image names in play, whether the global timeout stopped the run, and any
 * error message.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "CLI"})
@Description("Event that tracks the overall restore command execution.")
@Label("Restore Command")
@Name(RestoreEvent.EVENT_NAME)
@StackTrace(false)
public class RestoreEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RestoreCommand";

    // Booleans and counts default to false and 0, so a run that ends early records zero for every
    // counter it did not reach.
    @Label("Dry Run")
    @Description("Indicates if the command was executed in dry run mode, where no changes are made locally.")
    public boolean dryRun;

    @Label("Restored Count")
    @Description("The number of entries successfully restored from the cache.")
    public long restoredCount;

    @Label("Restored Data")
    @Description("The total number of bytes successfully restored from the cache.")
    @DataAmount
    public long restoredData;

    @Label("Not Found Count")
    @Description("The number of entries that were not found in the cache.")
    public long notFoundCount;

    @Label("Failed Count")
    @Description("The number of entries that failed to be restored from the cache.")
    public long failedCount;

    // Only the name fields and errorMessage are nullable Strings, and whichever ones the caller
    // leaves unset are written to the recording as null.
    @Nullable
    @Label("CLI args image names")
    @Description("Comma-separated list of the image names that have been manually set (or null if generated image names have been used)")
    public String cliArgsImageNames;

    @Nullable
    @Label("Generated image names")
    @Description("Comma-separated list of the generated image names (or null if CLI args image names have been used)")
    public String generatedImageNames;

    @Nullable
    @Label("Actual image name")
    @Description("Contains a comma-separated list, with either manually set or generated image names (potentially hashed)")
    public String actualImageName;

    // rawActualImageName and hashedActualImageName name the same image in plain and possibly
    // hashed form, so one can be matched against the other when reading recordings.
    @Nullable
    @Label("Raw actual image name")
    @Description("The first image name for which a image entry has been found")
    public String rawActualImageName;

    @Nullable
    @Label("Actual image name")
    @Description("The first image name for which a image entry has been found (potentially hashed)")
    public String hashedActualImageName;

    // Kept separate from errorMessage, so a timeout abort can be filtered on directly without
    // parsing message text.
    @Label("Aborted due to global timeout")
    @Description("True if the execution of the restore command was aborted to due --timeout.")
    public boolean abortedDueToGlobalTimeout;

    @Nullable
    @Label("Error Message")
    @Description("The error message if the restore command encountered an error.")
    public String errorMessage;

}
