/*
 * Unchecked exception that keeps a short title apart from the full message. The message is "title:
 * details", or just the title when details are null. Static factories build the standard timeout,
 * access-key, connection, edge, license and no-content errors. fillInStackTrace returns this
 * without recording frames, so instances carry no stack trace, though a cause can still be
 * attached.
 */
package com.torronix.develocity.artifactcache.cli.exception;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.connection2.ConnectedEdge;
import com.torronix.develocity.artifactcache.obfuscated.restore.ErrorMessages;
import com.torronix.develocity.artifactcache.obfuscated.time.DurationFormatter;

import java.time.Duration;
import java.util.Optional;

public class CommandException extends RuntimeException {

    /**
     * Named nulls make factory calls show which parts are left out on purpose.
     */
    private static final @Nullable String noDetails = null;
    private static final @Nullable Throwable noCause = null;

    /**
     * Lets callers show the heading alone through getTitle, without the details that getMessage
     * includes.
     */
    private final String title;

    /**
     * The message is built in the super call, before the title is assigned, because super must
     * come first.
     */
    public CommandException(String title, @Nullable String details, @Nullable Throwable cause) {
        super(formatMessage(title, details), cause);
        this.title = title;
    }

    /**
     * A timeout for a Develocity Artifact Cache command occurred.
     *
     * @param commandId the name of the command.
     * @param duration the configured timeout value.
     */
    public static CommandException commandTimeout(String commandId, Duration duration, Throwable cause) {
        // For commandId "restore" the title reads "Command restore ran into a timeout", and the
        // details give the duration formatted by DurationFormatter.
        return new CommandException(
            "Command %s ran into a timeout".formatted(commandId),
            "Ran for more than %s, aborting execution".formatted(DurationFormatter.format(duration)),
            cause);
    }

    /**
     * The user does not have a Develocity access key configured.
     */
    public static CommandException missingAccessKey(String hostName) {
        return new CommandException(
            "Connection error - no Develocity user access key configured",
            "Please provide a valid access key for the host %s by setting the DEVELOCITY_ACCESS_KEY environment variable or adding it to the keys.properties file." .formatted(hostName),
            noCause);
    }

    /**
     * The details embed cause.getMessage(); formatted renders a null message as "null".
     */
    public static CommandException serverConnectionFailed(ServerAddress dvServer, Throwable cause) {
        return new CommandException(
            "Connection error - failed to connect to Develocity server",
            "Unexpected error \"%s\" while connecting to %s." .formatted(cause.getMessage(), dvServer.getUrl()),
            cause);
    }

    public static CommandException edgeLocationUnavailable() {
        return new CommandException(
            "Connection error - failed to connect to a suitable Edge location",
            "Please set the 'Preferred location' for the Develocity user associated with the configured access key (using the 'My Settings - Location' page).",
            noCause);
    }

    /**
     * With an edge, the title ends with "at" and its location name. Without one, location is empty
     * and the title ends right after "Edge ".
     */
    public static CommandException edgeSignInFailed(Optional<ConnectedEdge> edgeLocation, Throwable cause) {
        String location = edgeLocation.map(e -> "at %s".formatted(e.edge().getLocationName())).orElse("");
        return new CommandException(
            "Connection error - failed to sign in to Edge %s".formatted(location),
            "Unexpected error \"%s\" while connecting." .formatted(ErrorMessages.describe(cause)),
            cause);
    }

    /**
     * The user does not have a Develocity license to use Develocity Artifact Cache.
     */
    public static CommandException licenseMissing() {
        return new CommandException(
            "Artifact Cache and Setup Cache are not available",
            "Your Develocity license does not include the required entitlements. Please contact your Develocity administrator.",
            noCause);
    }

    /**
     * No valid Artifact Cache or Setup Cache content is configured.
     */
    public static CommandException noContentConfigured() {
        // No details are given, so getMessage returns exactly the title.
        return new CommandException("No valid Artifact and Setup cache content configured, nothing to store", noDetails, noCause);
    }

    public String getTitle() {
        return title;
    }

    /**
     * For title "T" and details "D" the result is "T: D"; with null details it is just "T".
     */
    private static String formatMessage(String title, @Nullable String details) {
        return details == null ? title : "%s: %s".formatted(title, details);
    }

    /**
     * Throwable's constructor calls this method, so no stack is ever captured and getStackTrace
     * returns an empty array.
     */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }

}
