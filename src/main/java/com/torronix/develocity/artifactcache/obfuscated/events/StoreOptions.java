/*
 * JFR event capturing the options one store command ran with: dry-run mode, image name, which
 * caches were enabled, the home or cache directories for Gradle, Maven, npm, pip and SonarQube,
 * and whether SNAPSHOT dependencies were included. Path fields are nullable strings that stay null
 * if never assigned, so a null means no path was set for that tool.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "CLI"})
@Description("Captures the used options for a store command.")
@Label("Store Options")
@Name(StoreOptions.EVENT_NAME)
@StackTrace(false)
public class StoreOptions extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.StoreOptions";

    @Label("Dry Run")
    @Description("Indicates if the store command was executed in dry run mode.")
    public boolean dryRun;

    // Null when no image name was assigned.
    @Nullable
    @Label("Image Name")
    @Description("The image name provided for the store command (if any).")
    public String imageName;

    // Both enabled flags are recorded, so a recording shows which caches were active; for example,
    // true here and false for setupCacheEnabled means Artifact Cache only.
    @Label("Artifact Cache Enabled")
    @Description("Indicates if the Artifact Cache was enabled during the store command execution.")
    public boolean artifactCacheEnabled;

    @Label("Setup Cache Enabled")
    @Description("Indicates if the Setup Cache was enabled during the store command execution.")
    public boolean setupCacheEnabled;

    @Nullable
    @Label("Gradle Home")
    @Description("The path to the Gradle home directory used during the store command execution.")
    public String gradleHome;

    @Nullable
    @Label("Maven Home")
    @Description("The path to the Maven home directory used during the store command execution.")
    public String mavenHome;

    // Separate from mavenHome, so a repository outside the Maven home is still recorded.
    @Nullable
    @Label("Maven Repository")
    @Description("The path to the Maven repository used during the store command execution.")
    public String mavenRepository;

    @Nullable
    @Label("npm Home")
    @Description("The path to the npm home directory used during the store command execution.")
    public String npmHome;

    @Nullable
    @Label("pip Home")
    @Description("The path to the pip cache directory used during the store command execution.")
    public String pipHome;

    @Nullable
    @Label("Sonar Home")
    @Description("The path to the SonarQube home directory used during the store command execution.")
    public String sonarHome;

    // False unless assigned, which reads the same as an explicit exclusion.
    @Label("Include Snapshot Dependencies")
    @Description("Whether SNAPSHOT dependencies are included in the stored image.")
    public boolean includeSnapshotDependencies;

}
