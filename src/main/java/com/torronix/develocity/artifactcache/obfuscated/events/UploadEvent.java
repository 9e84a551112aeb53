/*
 * JFR event for uploading one cache entry to remote storage. It records the entry's key, its
 * content element type, the bytes sent and a failure flag, plus the protocol and attempt reported
 * through the NetworkObserver callbacks. @AsyncEvent marks it in the recording metadata.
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

@Category({"Develocity", "Network"})
@Description("Event that tracks the upload of a cache entry to the remote storage.")
@Label("Cache Upload")
@Name(UploadEvent.EVENT_NAME)
@StackTrace(false)
@AsyncEvent
public class UploadEvent extends Event implements NetworkObserver {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Upload";

    @Nullable
    @Label("Cache Key")
    public String cacheKey;

    @Label("Entry Type")
    @Description("The content element type name of the uploaded entry.")
    public String entryType;

    // Left at -1 when no amount is assigned, so 0 means an empty transfer and -1 means none was
    // measured.
    @Label("Transferred")
    @DataAmount
    public long transferred = -1;

    @Label("Failed")
    @Description("Indicates if the upload operation failed either with an exception or a non-OK error code.")
    public boolean failed;

    @Nullable
    @Label("Protocol")
    public String protocol;

    @Label("Attempt")
    public int attempt = 0;

    @Override
    public void accept(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public void accept(int attempt) {
        // Replaces the previous value, so after retries the event carries the last attempt number.
        this.attempt = attempt;
    }

}
