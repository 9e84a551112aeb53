/*
 * JFR event recording the program's version and build metadata, all as nullable strings, so one
 * event in a recording identifies the build that produced it.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Metadata"})
@Description("Event that tracks version and build metadata.")
@Label("Version Metadata")
@Name(VersionMetadata.EVENT_NAME)
@StackTrace(false)
public class VersionMetadata extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Version";

    @Nullable
    @Label("Version")
    public String version;

    @Nullable
    @Label("Commit ID")
    public String commitId;

    @Nullable
    @Label("Build Number")
    public String buildNumber;

    @Nullable
    @Label("Build ID")
    public String buildId;

    // Both timestamps are plain strings, not @Timestamp longs, so JFR shows them as text and
    // converts neither time zones nor units.
    @Nullable
    @Label("Timestamp")
    public String timestamp;

    @Nullable
    @Label("Version Timestamp")
    public String versionTimestamp;

}
