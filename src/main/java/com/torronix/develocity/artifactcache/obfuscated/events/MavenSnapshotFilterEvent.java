/*
 * Defines a JFR event for building a content filter for one Maven snapshot version directory. It
 * records the directory, the artifact ID taken from its layout, the timestamped version prefix
 * read from metadata, and whether that metadata was found.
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
 * Event that tracks the construction of a Maven snapshot archive content filter, including
 * metadata parsing.
 */
@Category({ "Develocity", "Cache" })
@Name(MavenSnapshotFilterEvent.EVENT_NAME)
@Label("Maven Snapshot Archive Content Filter")
@Description("Event that tracks the construction of a Maven snapshot archive content filter, including metadata parsing.")
@StackTrace(false)
public class MavenSnapshotFilterEvent extends Event {

    // Used as the @Name value, so recording settings and consumers can refer to this event type by
    // this string.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.MavenSnapshotFilter";

    // Stored as a String because JFR event fields accept primitives and String but not Path.
    @Label("Element Directory")
    @Description("The absolute path to the snapshot version directory being filtered.")
    public @Nullable String elementDirectory;

    // Taken from the directory structure rather than from metadata.
    @Label("Artifact ID")
    @Description("The Maven artifact ID derived from the directory structure.")
    public @Nullable String artifactId;

    // Set by the same metadata lookup as metadataFound, so readers should check metadataFound
    // before relying on this prefix.
    @Label("Current Timestamped Prefix")
    @Description("The resolved timestamped version prefix from metadata (e.g. lib-1.0-20250416.120000-1), or null if metadata was not found.")
    public @Nullable String currentTimestampedPrefix;

    // Defaults to false, so an event committed without a successful lookup reports that no
    // metadata was found.
    @Label("Metadata Found")
    @Description("Whether a valid maven-metadata-*.xml with snapshot timestamp was found.")
    public boolean metadataFound;

}
