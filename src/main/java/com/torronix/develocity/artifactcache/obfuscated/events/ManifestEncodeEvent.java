/*
 * Defines a JFR event for encoding a manifest. It records the byte sizes before and after
 * encoding, the time spent compressing and encrypting, and whether encoding failed. No stack trace
 * is captured.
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
 * Event that records the compression and encryption of a manifest.
 */
@Category({ "Develocity", "Codec" })
@Name(ManifestEncodeEvent.EVENT_NAME)
@Label("Manifest Encode")
@Description("Event that records the compression and encryption of a manifest.")
@StackTrace(false)
public class ManifestEncodeEvent extends Event {
        public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.ManifestEncode";

        // Both sizes are @DataAmount, so tools show them in bytes. Their ratio reflects how well
        // compression worked once encryption overhead is included.
        @DataAmount
        @Label("Input Size")
        public long inputSize;

        @DataAmount
        @Label("Output Size")
        public long outputSize;

        // The two stages are timed separately in nanoseconds. A stage that never ran stays at 0.
        @Label("Compress Duration")
        @Timespan
        public long compressDuration;

        @Label("Encrypt Duration")
        @Timespan
        public long encryptDuration;

        // Defaults to false, so only the failure path has to assign it.
        @Label("Failed")
        public boolean failed;
}
