/*
 * JFR event recording the resolved addresses of the Develocity server and its Edge. Both fields
 * are nullable, so an address that was never assigned shows up as null in the recording.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Network"})
@Description("Event that tracks the resolution of Edge and DV addresses.")
@Label("Edge Locator")
@Name(EdgeLocator.EVENT_NAME)
@StackTrace(false)
public class EdgeLocator extends Event {

    // Event type name used in recordings, set through @Name.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.EdgeLocator";

    @Nullable
    @Label("DV Address")
    public String dvAddress;

    @Nullable
    @Label("Edge Address")
    public String edgeAddress;

}
