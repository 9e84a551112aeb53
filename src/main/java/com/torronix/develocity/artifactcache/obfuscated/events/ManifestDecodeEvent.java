/*
 * Defines a JFR event for decoding a manifest. It records the byte sizes before and after
 * decoding, the time spent decrypting and decompressing, and whether decoding failed. No stack
 * trace is captured.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

/**
 * Event that records the decryption and decompression of a manifest.
 */
@Category({ "Develocity", "Codec" })
@Name(ManifestDecodeEvent.EVENT_NAME)
@Label("Manifest Decode")
@Description("Event that records the decryption and decompression of a manifest.")
@StackTrace(false)
public class ManifestDecodeEvent extends Event {
        public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.ManifestDecode";

        // Both sizes are @DataAmount, so tools show them in bytes. Comparing the two shows how
        // much the size changed across the decode.
        @DataAmount
        @Label("Input Size")
        public long inputSize;

        @DataAmount
        @Label("Output Size")
        public long outputSize;

        // Keeping two timings lets a recording show which stage took longer. Both are in
        // nanoseconds and stay 0 if never set.
        @Label("Decrypt Duration")
        @Timespan
        public long decryptDuration;

        @Label("Decompress Duration")
        @Timespan
        public long decompressDuration;

        // Defaults to false, so only a failing path needs to set it.
        @Label("Failed")
        public boolean failed;
}
