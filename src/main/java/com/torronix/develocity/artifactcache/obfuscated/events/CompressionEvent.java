/*
 * JFR event for compressing one content archive. It records the sizes before and after, the file
 * count and the archive's relative path, with the same fields as the decompression event.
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
@Description("Event that tracks the compression of a content archive.")
@Label("Archive Compression")
@Name(CompressionEvent.EVENT_NAME)
@StackTrace(false)
public class CompressionEvent extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Compression";

    // Both sizes are byte counts through @DataAmount, and their ratio gives the compression ratio;
    // for example, 25 MB from 100 MB is 4:1.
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

    @Label("Failed")
    public boolean failed;
}
