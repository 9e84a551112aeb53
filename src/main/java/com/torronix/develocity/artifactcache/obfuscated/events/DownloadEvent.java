/*
 * JFR event for downloading one cache entry by key from remote storage. It records bytes
 * transferred, whether the download failed, and the protocol and attempt set through the
 * NetworkObserver callbacks. @AsyncEvent flags it in the recording metadata.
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
@Description("Event that tracks the download of a cache entry from the remote storage.")
@Label("Cache Download")
@Name(DownloadEvent.EVENT_NAME)
@StackTrace(false)
@AsyncEvent
public class DownloadEvent extends Event implements NetworkObserver {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Download";

    @Nullable
    @Label("Cache Key")
    public String cacheKey;

    // Starts at -1, so an entry whose amount was never set can be told apart from a zero-byte
    // download.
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
        // The last call wins: the field holds whichever protocol was reported most recently.
        this.protocol = protocol;
    }

    @Override
    public void accept(int attempt) {
        this.attempt = attempt;
    }

}
