/*
 * JFR event for one search for Artifact Cache content, recording the content type searched and how
 * many elements were found.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Locator"})
@Description("Event that tracks the search for Artifact Cache content.")
@Label("Find Artifact Cache Content")
@Name(FindArtifactCacheContent.EVENT_NAME)
@StackTrace(false)
public class FindArtifactCacheContent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.FindArtifactCacheContent";

    @Nullable
    @Label("Type")
    public String type;

    // Zero both when nothing matched and when the count was never set, since int fields default to
    // 0.
    @Label("Found Elements")
    public int foundElements;

}
