/*
 * Defines a JDK Flight Recorder event that summarizes one store command. It records how many
 * entries and bytes were stored, were already present or failed, which image name was chosen and
 * in what form, and whether the run ended by timeout or by error. A caller sets the public fields
 * and commits the event, and no stack trace is recorded.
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

/**
 * One event per store command run, covering counts, image names, timeout and error.
 */
@Category({"Develocity", "CLI"})
@Description("Event that tracks the overall store command execution.")
@Label("Store Command")
@Name(StoreEvent.EVENT_NAME)
@StackTrace(false)
public class StoreEvent extends Event {

    // A fixed name in the cli namespace, as in RestoreOptions, so recordings are found by this
    // string and not by the class name.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.StoreCommand";

    @Label("Dry Run")
    @Description("Indicates if the command was executed in dry run mode, where no changes are made to the remote cache.")
    public boolean dryRun;

    @Label("Stored Count")
    @Description("The number of entries successfully stored in the cache.")
    public long storedCount;

    // DataAmount marks the value as bytes, so JFR tools show it as a size.
    @Label("Stored Data")
    @Description("The total number of bytes successfully stored in the cache.")
    @DataAmount
    public long storedData;

    // Entries already in the cache are counted here, not in storedCount.
    @Label("Existing Count")
    @Description("The number of entries that were already present in the cache.")
    public long existingCount;

    // Bytes already present in the cache, counted apart from storedData.
    @Label("Existing Data")
    @Description("The total number of bytes that were already present in the cache.")
    @DataAmount
    public long existingData;

    // Unlike stored and existing entries, failed entries have no matching byte total.
    @Label("Failed Count")
    @Description("The number of entries that failed to be stored in the cache.")
    public long failedCount;

    // Per the descriptions, exactly one of cliArgsImageName and generatedImageName is set.
    @Nullable
    @Label("CLI args image name")
    @Description("Image name that has been manually set (or null if generated image name has been used)")
    public String cliArgsImageName;

    @Nullable
    @Label("Generated image name")
    @Description("Generated image name (or null if CLI args image name has been used)")
    public String generatedImageName;

    // Unhashed name the image is stored under. usedImageName holds the possibly hashed form.
    @Nullable
    @Label("Raw used image name")
    @Description("The image name under which the image will be stored")
    public String rawUsedImageName;

    // Comparing this with rawUsedImageName shows whether hashing changed the name.
    @Nullable
    @Label("Used image name")
    @Description("The image name under which the image will be stored (potentially hashed)")
    public String usedImageName;

    // Kept apart from errorMessage so a timeout abort is visible as a flag.
    @Label("Aborted due to global timeout")
    @Description("True if the execution of the store command was aborted to due --timeout.")
    public boolean abortedDueToGlobalTimeout;

    // Left null when no error occurred. A timeout is reported through abortedDueToGlobalTimeout on
    // its own.
    @Nullable
    @Label("Error Message")
    @Description("The error message if the store command encountered an error.")
    public String errorMessage;

}
