/*
 * Defines a JFR event for checking, in one remote call, which of a list of cache entries exist,
 * and carries the totals, a failure flag and the HTTP protocol and attempt. When this event was
 * attached with withNetworkObserver, NetworkObservingClient calls the two accept overloads once
 * the request side of the exchange is logged.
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
 * Implements NetworkObserver so NetworkObservingClient can fill protocol and attempt from the request
 * log. Without an attached observer, those stay null and 0.
 */
@Category({"Develocity", "Network"})
@Description("Event that tracks the remote presence check for list of cache entries.")
@Label("Remote Batch Presence Check")
@Name(RemoteBatchPresenceCheck.EVENT_NAME)
@StackTrace(false)
@AsyncEvent
public class RemoteBatchPresenceCheck extends Event implements NetworkObserver {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RemoteBatchPresenceCheck";

    @Label("Checked total")
    public int checkedTotal;

    @Label("Missing")
    public int missing;

    @Label("Existing")
    public int existing;

    @Label("Failed")
    public boolean failed;

    @Nullable
    @Label("Protocol")
    public String protocol;

    @Label("Attempt")
    public int attempt = 0;

    // JFR writes field values at commit. If the event commits before the client's callback runs,
    // the recorded protocol and attempt are the defaults.
    @Override
    public void accept(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public void accept(int attempt) {
        this.attempt = attempt;
    }
}
