/*
 * JFR event for scanning one content root for elements of a type with a glob pattern. It records
 * the search settings, how many elements matched and how many were rejected by acceptance filters.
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
@Description("Event that tracks the search for artifact content elements in an image directory.")
@Label("Find Artifact Cache Content Element")
@Name(FindArtifactCacheContentElement.EVENT_NAME)
@StackTrace(false)
public class FindArtifactCacheContentElement extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.FindArtifactCacheContentElement";

    @Nullable
    @Label("Content Root")
    public String contentRoot;

    @Nullable
    @Label("Element Type")
    public String elementType;

    @Nullable
    @Label("Glob Pattern")
    public String globPattern;

    // Both flags record search settings, not results, and default to false if not set.
    @Label("Mutable Content")
    public boolean mutableContent;

    @Label("Match Parent Directory")
    public boolean matchParentDirectory;

    // Kept separate from rejectedElements, so a recording shows matches and filter rejections side
    // by side.
    @Label("Found Elements")
    public int foundElements;

    @Label("Rejected Elements")
    @Description("The number of content elements that were rejected by acceptance filters.")
    public int rejectedElements;
}
