/*
 * JFR event capturing the Edge connection options for one command execution: the local cache
 * directory, the server and Edge URLs, the untrusted-SSL flag and the metrics file path. Every
 * field except the boolean is a nullable string that stays null if never assigned.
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
@Description("Captures the used edge options for a command execution.")
@Label("Edge Options")
@Name(EdgeOptions.EVENT_NAME)
@StackTrace(false)
public class EdgeOptions extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.EdgeOptions";

    @Description("Path to the local cache directory, if any.")
    @Label("Local Cache Directory")
    @Nullable
    public String localCacheDirectory;

    @Description("The Develocity server URL.")
    @Label("Develocity Server")
    @Nullable
    public String developerServer;

    @Description("The Develocity Edge URL, if explicitly specified.")
    @Label("Develocity Edge")
    @Nullable
    public String developerEdge;

    // False unless assigned, so a recording cannot tell an explicit false from an option that was
    // never set.
    @Description("Whether untrusted SSL communication is allowed.")
    @Label("Allow Untrusted Server")
    public boolean allowUntrustedServer;

    @Description("Path to the cache metrics file, if any.")
    @Label("Cache Metrics File")
    @Nullable
    public String cacheMetricsFile;

}
