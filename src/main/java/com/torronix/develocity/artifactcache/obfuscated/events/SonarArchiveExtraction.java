/*
 * Defines a JFR event for the post-restore re-extraction of SonarQube analyzer archives in one
 * restored cache element. It records the element path, how many archives were extracted, the total
 * bytes written and a failure flag.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that tracks the post-processing re-extraction of SonarQube analyzer archives (tar.gz, zip) after a cache restore.")
@Label("Sonar Archive Extraction")
@Name(SonarArchiveExtraction.EVENT_NAME)
@StackTrace(false)
public class SonarArchiveExtraction extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.SonarArchiveExtraction";

    @Label("Element Directory")
    @Description("The absolute path to the restored sonar cache element directory.")
    @Nullable
    public String elementDirectory;

    // An int count sits beside a long byte total. failed is one flag for the whole element, so the
    // event does not say which archive failed.
    @Label("Archives Extracted")
    @Description("The number of archives extracted into their marker directories.")
    public int archivesExtracted;

    @Label("Bytes Written")
    @Description("The total number of bytes written across all extracted archives.")
    public long bytesWritten;

    @Label("Failed")
    @Description("Whether extraction failed for one or more archives in this element.")
    public boolean failed;

}
