/*
 * Defines a JFR event for setting up one new HTTP connection to an authority. The setup time is
 * split into phase durations: acquisition, waiting for a connection, DNS resolution, socket
 * connect and TLS handshake. The emitting code sets the public fields directly before it commits
 * the event, and no stack trace is captured.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

/**
 * Event that tracks the establishment of an HTTP connection, including DNS resolution,
 * socket connection, and TLS handshake durations.
 */
@Category({ "Develocity", "Network", "Armeria" })
@Name(HttpConnectionEvent.EVENT_NAME)
@Label("New HTTP Connection")
@Description("Event that tracks the establishment of an HTTP connection, including DNS resolution, socket connection, and TLS handshake durations.")
@StackTrace(false)
@AsyncEvent
public class HttpConnectionEvent extends Event {
        // Used as the @Name value, so recording settings and consumers can refer to this event
        // type by this exact string.
        public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.HttpConnection";

        // Marked nullable, so readers of a recording must allow the authority to be missing.
        @Label("Authority")
        @Description("The authority to connect to, e.g., the host.")
        @Nullable
        public String authority;
        // Each @Timespan field holds nanoseconds by default. A phase that is never assigned
        // records 0, because the fields are primitive longs.
        @Label("Connection Acquisition Duration")
        @Timespan
        @Description("The time taken to acquire the connection.")
        public long connectionAcquisitionDuration;
        @Label("DNS Resolution Duration")
        @Timespan
        @Description("The time taken to resolve the DNS.")
        public long dnsResolutionDuration;
        // Measured separately from connectionAcquisitionDuration. The event does not relate the
        // two values to each other.
        @Label("Pending Acquisition Duration")
        @Timespan
        @Description("The time spent waiting for a connection to become available.")
        public long pendingAcquisitionDuration;
        @Label("Socket Connect Duration")
        @Timespan
        @Description("The time taken to establish a socket connection.")
        public long socketConnectDuration;
        // Stays 0 when it is never set, so a connection without TLS shows no handshake time.
        @Label("TLS Handshake Duration")
        @Timespan
        @Description("The time taken to complete the TLS handshake.")
        public long tlsHandshakeDuration;
}
