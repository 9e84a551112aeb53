/*
 * Turns a server address into a ConnectedEdge in one of two ways: by checking in with the server
 * and taking the edge it names as preferred, or by treating a configured address as the edge
 * itself. Both ways first require an access key for the host in the shared AccessKeyRegistry, so a
 * missing key fails before any connection is attempted. The registry, log and trust flag are fixed
 * at construction and reused by every check-in this resolver starts.
 */
package com.torronix.develocity.artifactcache.obfuscated.connection2;

import com.torronix.develocity.artifactcache.cli.exception.CommandException;
import com.torronix.develocity.artifactcache.obfuscated.access.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.checkin.AsyncCheckIn;
import com.torronix.develocity.artifactcache.obfuscated.checkin.HttpCheckInAction;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerSettings;
import com.torronix.develocity.artifactcache.obfuscated.client.UserSpecifiedHeaders;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.logging.Log;
import com.torronix.develocity.artifactcache.obfuscated.result.CheckInResult;
import com.torronix.develocity.artifactcache.obfuscated.result.Edge;
import com.torronix.develocity.artifactcache.obfuscated.result.ImmutableEdge;

import java.util.Collections;
import java.util.List;

/**
 * Resolves Edge addresses to connect to Develocity.
 */
public class EdgeResolver {
    /**
     * Used to gate hosts in verifyHost and also handed to each AsyncCheckIn.
     */
    private final AccessKeyRegistry accessKeys;
    private final Log feedbackReporter;
    /**
     * Passed inverted into the server settings, so true here becomes false there.
     */
    private final boolean allowUntrustedServer;

    public EdgeResolver(
        AccessKeyRegistry accessKeyRegistry,
        Log feedbackReporter,
        boolean allowUntrustedServer
    ) {
        this.accessKeys = accessKeyRegistry;
        this.feedbackReporter = feedbackReporter;
        this.allowUntrustedServer = allowUntrustedServer;
    }

    /**
     * Connect to the Develocity server and find the preferred edge.
     * Uses an {@link AsyncCheckIn} to obtain a specific edge address.
     * Also prints connection progress to the console.
     */
    public ConnectedEdge resolve(
        ServerAddress dvServer,
        ConsoleLogger consoleLogger
    ) throws RuntimeException {
        // Runs before connecting, so a host without a key fails with missingAccessKey and not with
        // a connection error.
        verifyHost(dvServer.getHost());
        CheckInResult checkInResult = connect(dvServer, consoleLogger);
        // The failure is checked before the edge, so a failed check-in is reported as a server
        // connection problem rather than as a missing edge location.
        Throwable failure = checkInResult.getFailureCause();
        if (failure != null) {
            throw CommandException.serverConnectionFailed(dvServer, failure);
        }
        Edge edge = checkInResult.getUserPreferredEdge();
        // A check-in that reports no failure but names no preferred edge is a separate error.
        if (edge == null) {
            throw CommandException.edgeLocationUnavailable();
        }
        return wrapEdge(edge);
    }

    /**
     * Bypass Develocity edge resolution and use the given address directly as the edge.
     */
    public ConnectedEdge resolveDirect(ServerAddress dvEdge) {
        verifyHost(dvEdge.getHost());
        // Builds a synthetic edge with a fixed identifier and location name, using the configured
        // URI as its public address; no network call is made on this path.
        ImmutableEdge edge = ImmutableEdge.builder()
            .identifier("direct")
            .locationName("Configured")
            .publicAddress(dvEdge.getUri())
            .build();
        return new ConnectedEdge(edge, dvEdge.resolvePath());
    }

    private void verifyHost(String host) {
        if (accessKeys.findAccessKeyForHost(host).isEmpty()) {
            throw CommandException.missingAccessKey(host);
        }
    }

    private CheckInResult connect(
        ServerAddress dvServer,
        ConsoleLogger consoleLogger
    ) {
        // A new check-in is built on each call, so no check-in state carries over between
        // resolutions.
        AsyncCheckIn checkIn = new AsyncCheckIn(accessKeys, null, feedbackReporter);
        ServerSettings settings = new ServerSettings(
            dvServer,
            List.of(),
            !allowUntrustedServer,
            false,
            UserSpecifiedHeaders.empty(),
            null,
            null,
            true,
            Collections.emptyList()
        );
        // Printed before the check-in starts, so the target URL appears before any connection work
        // begins.
        consoleLogger.printFormat("Connecting to Develocity at %s", dvServer.getUrl());
        // The check-in must be started before its result is read.
        checkIn.startCheckIn(new HttpCheckInAction(settings));
        return checkIn.getCheckInResult();
    }

    private static ConnectedEdge wrapEdge(Edge edge) {
        return new ConnectedEdge(
            edge,
            ServerAddress.parseOrThrow(edge.getPublicAddress().toString()).resolvePath()
        );
    }
}
