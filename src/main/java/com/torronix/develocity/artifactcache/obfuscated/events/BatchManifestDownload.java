/*
 * JFR event for one batch image download that tries several image names in order of preference and
 * records which one was found. It implements both NetworkObserver callbacks, so code holding it as
 * a NetworkObserver can fill in the protocol and attempt number before it is committed.
 * @AsyncEvent flags it in the recording metadata.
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
@Description("Event that tracks the batch image download from the remote storage.")
@Label("Cache Batch Image Download")
@Name(BatchManifestDownload.EVENT_NAME)
@StackTrace(false)
@AsyncEvent
public class BatchManifestDownload extends Event implements NetworkObserver {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.BatchManifestDownload";

    @Nullable
    @Label("Lookup Keys")
    @Description("A comma-separated list of image names that were looked up, in order of preference.")
    public String lookupKeys;

    @Nullable
    @Label("Found Key")
    @Description("The actual image name that was found and downloaded. May be null if no image was found.")
    public String foundKey;

    @Label("Transferred")
    @DataAmount
    public long transferred = -1;

    @Label("Failed")
    @Description("Indicates if the download operation failed either with an exception or a non-OK error code.")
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
        // Overwrites rather than accumulates, so the last attempt number reported is the one
        // recorded.
        this.attempt = attempt;
    }

}
