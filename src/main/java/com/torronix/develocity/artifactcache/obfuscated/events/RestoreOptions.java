/*
 * Defines a JDK Flight Recorder event that records which options a restore command ran with. A
 * caller fills in the public fields and commits the event through the standard Event methods.
 * Fields left unset are recorded as false or null. Stack traces are switched off, so each event
 * carries only these values.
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
 * Holds only the options used, with no counters or outcome.
 */
@Category({"Develocity", "CLI"})
@Description("Captures the used options for a restore command.")
@Label("Restore Options")
@Name(RestoreOptions.EVENT_NAME)
@StackTrace(false)
public class RestoreOptions extends Event {

    // Recordings are matched on this string, not on the class name.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RestoreOptions";

    // Booleans default to false, so an event committed without setting a flag reports that option
    // as off.
    @Label("Dry Run")
    @Description("Indicates if the restore command was executed in dry run mode.")
    public boolean dryRun;

    @Label("Artifact Cache Enabled")
    @Description("Indicates if the Artifact Cache was enabled during the restore command execution.")
    public boolean artifactCacheEnabled;

    // Recorded apart from artifactCacheEnabled, so either cache can appear on or off
    // independently.
    @Label("Setup Cache Enabled")
    @Description("Indicates if the Setup Cache was enabled during the restore command execution.")
    public boolean setupCacheEnabled;

    // Paths are kept as strings because JFR event fields support only primitives, String, Thread
    // and Class.
    @Nullable
    @Label("Gradle Home")
    @Description("The path to the Gradle home directory used during the restore command execution.")
    public String gradleHome;

    // Like gradleHome, this stays null unless set, and an absent path is recorded that way.
    @Nullable
    @Label("Maven Home")
    @Description("The path to the Maven home directory used during the restore command execution.")
    public String mavenHome;

    @Nullable
    @Label("Maven Repository")
    @Description("The path to the Maven repository used during the restore command execution.")
    public String mavenRepository;

    // The npm and pip fields hold cache directories, not installation homes, per their
    // descriptions.
    @Nullable
    @Label("npm Home")
    @Description("The path to the npm cache directory used during the restore command execution.")
    public String npmHome;

    @Nullable
    @Label("pip Home")
    @Description("The path to the pip cache directory used during the restore command execution.")
    public String pipHome;

    @Nullable
    @Label("Sonar Home")
    @Description("The path to the SonarQube home directory used during the restore command execution.")
    public String sonarHome;

    // A plain boolean, unlike the other refresh settings, which are strings so that an unused
    // setting can be null.
    @Label("Refresh Now")
    @Description("Indicates if the refresh now option was used for the restore command.")
    public boolean refreshNow;

    // The period is a string in ISO-8601 form, so an unset value can be null.
    @Nullable
    @Label("Refresh Every Period")
    @Description("The refresh period (ISO-8601) used for the restore command.")
    public String refreshEveryPeriod;

    // The generation is stored as given, and it stays null when no generation was used.
    @Nullable
    @Label("Refresh Every Generation")
    @Description("The refresh generation (if any) used for the restore command.")
    public String refreshEveryGeneration;

    // Numeric thresholds are also kept as strings, so an unset threshold is null rather than a
    // zero that looks like a real limit.
    @Nullable
    @Label("Refresh on Size Limit Delta")
    @Description("The size delta threshold (if any) used for the restore command.")
    public String refreshOnSizeLimitDelta;

    // Kept apart from the delta, so each threshold can be present or absent independently.
    @Nullable
    @Label("Refresh on Size Limit Percent")
    @Description("The size percentage threshold (if any) used for the restore command.")
    public String refreshOnSizeLimitPercent;

    // Null when no image names were given for the restore.
    @Nullable
    @Label("Image Names")
    @Description("The image names provided for the restore command (if any).")
    public String imageNames;
}
