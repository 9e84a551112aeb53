/*
 * Defines a JFR event for one HTTP request and response exchange. It records the target authority,
 * path, method, protocol and status, the byte counts in each direction, and timings for the
 * request, the response, the first byte and the whole exchange. The emitting code fills the public
 * fields before it commits the event, and no stack trace is captured.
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
import jdk.jfr.Timespan;

/**
 * Event that tracks low-level HTTP request and response details.
 */
@Category({ "Develocity", "Network", "Armeria" })
@Name(HttpExchangeEvent.EVENT_NAME)
@Label("Http Exchange")
@Description("Event that tracks low-level HTTP request and response details.")
@StackTrace(false)
@AsyncEvent
public class HttpExchangeEvent extends Event {
        // Used as the @Name value, so consumers can filter recordings by this exact string.
        public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.HttpExchange";

        @Label("Authority")
        @Description("The authority to connect to, e.g., the host.")
        @Nullable
        public String authority;
        @Nullable
        @Label("Path")
        @Description("The path of the HTTP request")
        public String path;
        @Nullable
        @Label("Method")
        @Description("The HTTP method used for the request (e.g., GET, POST).")
        public String method;
        // Records 0 if it is never assigned, and 0 is not a valid HTTP status, so it stands apart
        // from a real code.
        @Label("Status Code")
        @Description("The HTTP status code returned by the server.")
        public int statusCode;
        @Nullable
        @Label("Protocol")
        @Description("The protocol used for the HTTP request.")
        public String protocol;
        // This duration starts at -1, unlike the others, so a recording can tell that no
        // first-byte time was measured instead of reading it as a zero wait. Real values are in
        // nanoseconds.
        @Label("Time to First Byte")
        @Description("The time taken to transfer the first byte of the response after the request started. Or -1 if not applicable.")
        @Timespan
        public long timeToFirstByte = -1;
        // Set independently of requestDuration and responseDuration. The event itself does not
        // check how the three values relate.
        @Label("Total Duration")
        @Timespan
        @Description("The total time taken for the HTTP request and response.")
        public long totalDuration;
        @Label("Request Duration")
        @Timespan
        @Description("The time taken to send the HTTP request.")
        public long requestDuration;
        @Label("Response Duration")
        @Timespan
        @Description("The time taken to receive the HTTP response.")
        public long responseDuration;
        // @DataAmount defaults to bytes, so tools render these counts as sizes rather than plain
        // numbers.
        @Label("Response Length")
        @Description("The size of the HTTP response.")
        @DataAmount
        public long responseLength;
        @Label("Request Length")
        @Description("The size of the HTTP request.")
        @DataAmount
        public long requestLength;
        // Defaults to false, so the emitter only needs to assign it when a new connection was
        // opened.
        @Label("New Connection")
        @Description("Indicates whether a new connection was established for this request.")
        public boolean newConnection;
}
