/*
 * JFR event for the check-in with the preferred Edge. It records the lifetime of the issued JWT
 * and which caches were enabled. Protocol and attempt arrive through the NetworkObserver
 * callbacks, and @AsyncEvent marks the event in the recording metadata.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timestamp;

@Category({"Develocity", "Network"})
@Description("Event that tracks the check-in with the preferred Edge.")
@Label("Check In")
@Name(CheckInEvent.EVENT_NAME)
@StackTrace(false)
@AsyncEvent
public class CheckInEvent extends Event implements NetworkObserver {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.CheckIn";

    // @Timestamp makes JFR show this as a point in time, by default in milliseconds since the
    // epoch, so it must be assigned in that unit.
    @Label("JWT issued at")
    @Timestamp
    public long jwtIssuedAt;

    @Label("JWT expires at")
    @Timestamp
    public long jwtExpiresAt;

    @Label("Is Artifact Cache enabled")
    public boolean artifactCacheEnabled;

    @Label("Is Setup Cache enabled")
    public boolean setupCacheEnabled;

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
        this.attempt = attempt;
    }

}
