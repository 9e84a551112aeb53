/*
 * Times a named operation as a JFR event. Each trace overload begins an event, runs the given
 * action, marks the event failed if a RuntimeException escapes, and commits it in every case, so
 * the recorded duration spans the action's run.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.function.Supplier;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Operations"})
@Description("Event that tracks an operation.")
@Label("Operation")
@Name(Spans.EVENT_NAME)
@StackTrace(false)
public class Spans extends Event {

    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Operation";

    @Nullable
    @Label("Operation Name")
    @Description("The name of the operation being performed.")
    public String name;

    @Label("Failed")
    @Description("Whether the operation failed.")
    public boolean failed;

    // The exception is rethrown unchanged after failed is set. An Error skips the catch, so its
    // span still commits, but with failed left false.
    public static void trace(String name, Runnable action) {
        Spans span = new Spans();
        span.name = name;
        span.begin();

        try {
            action.run();
        } catch (RuntimeException e) {
            span.failed = true;
            throw e;
        } finally {
            span.commit();
        }
    }

    // Same flow as the Runnable form, but it returns the supplier's result; the commit in finally
    // runs before the value reaches the caller.
    public static <T> T trace(String name, Supplier<T> action) {
        Spans span = new Spans();
        span.name = name;
        span.begin();

        try {
            return action.get();
        } catch (RuntimeException e) {
            span.failed = true;
            throw e;
        } finally {
            span.commit();
        }
    }

}
