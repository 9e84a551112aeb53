/*
 * Defines a JFR event for cleaning up npm index-v5 data when a content-v2 restore was only
 * partial. It records how many content entries were not found, how many failed, and any cleanup
 * error.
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
 * Filed under the CLI category rather than Cache like the other npm events here, so recording
 * tools list it in a different group.
 */
@Category({ "Develocity", "CLI" })
@Name(NpmPartialRestoreIndexCleanupEvent.EVENT_NAME)
@Label("Npm Partial Restore Index Cleanup")
@Description("Event that tracks cleanup of npm index-v5 when npm content-v2 restore is partial.")
@StackTrace(false)
public class NpmPartialRestoreIndexCleanupEvent extends Event {
	// Used as the @Name value, so consumers can select this event type by this string.
	public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.NpmPartialRestoreIndexCleanup";

	// Missing entries and failed entries are counted separately. Both are longs that default to 0
	// when unset.
	@Label("Not Found Content Entries")
	@Description("Number of npm content-v2 entries not found during restore.")
	public long notFoundContentEntries;

	@Label("Failed Content Entries")
	@Description("Number of npm content-v2 entries that failed during restore.")
	public long failedContentEntries;

	// Stays null unless the emitter records a cleanup failure.
	@Label("Error Message")
	@Description("Error message when cleanup fails.")
	public @Nullable String errorMessage;
}
