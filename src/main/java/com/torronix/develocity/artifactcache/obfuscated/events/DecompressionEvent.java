/*
 * JFR event for unpacking one content archive, with the same fields as the compression event so
 * the two can be compared per relative path.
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

@Category({"Develocity", "Codec"})
@Description("Event that records the decompression of a content archive.")
@Label("Archive Decompression")
@Name(DecompressionEvent.EVENT_NAME)
@StackTrace(false)
public class DecompressionEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Decompression";

    // Sizes are recorded in bytes through @DataAmount.
    @Label("Compressed Size")
    @DataAmount
    public long compressedSize;

    @Label("Uncompressed Size")
    @DataAmount
    public long uncompressedSize;

    @Label("Number of Files")
    public int fileCount;

    @Nullable
    @Label("Relative Path")
    public String relativePath;

    // A plain boolean that is false unless set, so a failure must be flagged explicitly before
    // commit.
    @Label("Failed")
    public boolean failed;
}
