/*
 * Defines a JFR event for checking whether a single cache key exists remotely. It records the key,
 * the result, a failure flag, and the HTTP protocol and attempt that NetworkObservingClient passes
 * in through the NetworkObserver overloads.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * Implements NetworkObserver so the HTTP client can record protocol and attempt. Without an attached
 * observer, they stay null and 0.
 */
@Category({"Develocity", "Network"})
@Description("Event that tracks the remote presence check for a cache entry.")
@Label("Remote Presence Check")
@Name(RemotePresenceCheck.EVENT_NAME)
@StackTrace(false)
public class RemotePresenceCheck extends Event implements NetworkObserver {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RemotePresenceCheck";

    @Nullable
    @Label("Cache Key")
    public String cacheKey;

    @Label("Exists")
    public boolean exists;

    @Label("Failed")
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

    // The overload is chosen by argument type: an int from the request log lands here as the
    // attempt number, and a String goes to protocol.
    @Override
    public void accept(int attempt) {
        this.attempt = attempt;
    }
}
