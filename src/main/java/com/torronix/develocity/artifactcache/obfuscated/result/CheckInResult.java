/*
 * Records the outcome of one check-in against a server address: the preferred and available edges
 * from a successful response, a request failure reported by the HTTP client, or the cause of a
 * thrown exception. The constructor is private, so results come from the factories, which decide
 * which of these is set; successes set neither failure field. During construction, unless the
 * response came via an edge, any edge whose identifier is "develocity" has its public address
 * replaced with the server's URI. getFailureCause turns whichever failure is held into a
 * Throwable.
 */
package com.torronix.develocity.artifactcache.obfuscated.result;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.checkin2.BuildAgentCheckinResponse;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.http3.RequestFailure;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class CheckInResult {

    private final ServerAddress serverAddress;

    @Nullable
    private final Edge userPreferredEdge;

    private final List<Edge> availableEdges;

    @Nullable
    private final RequestFailure requestFailure;

    @Nullable
    private final Throwable failureCause;

    /**
     * serverAddress must be assigned before the edge fields because resolveEdge reads it. With
     * viaEdge true the edges are kept as received. Otherwise any edge with identifier "develocity"
     * is rebuilt with the server's URI as its public address, while its identifier and location
     * name are kept.
     */
    private CheckInResult(ServerAddress develocityServerAddress, @Nullable Edge userPreferredEdge, List<Edge> availableEdges, @Nullable RequestFailure requestFailure, @Nullable Throwable throwable, boolean viaEdge) {
        this.serverAddress = develocityServerAddress;
        this.userPreferredEdge = viaEdge ? userPreferredEdge : resolveEdge(userPreferredEdge);
        this.availableEdges = viaEdge ? availableEdges : availableEdges.stream().map(this::resolveEdge).collect(Collectors.toList());
        this.requestFailure = requestFailure;
        this.failureCause = throwable;
    }

    @Nullable
    public Edge getUserPreferredEdge() {
        return userPreferredEdge;
    }

    public boolean hasUserPreferredEdge() {
        return userPreferredEdge != null;
    }

    @Nullable
    private Edge resolveEdge(Edge edge) {
        // Null passes through, which the failure factories need because they supply no preferred
        // edge.
        if (edge == null) {
            return null;
        }
        if (edge.isDevelocity()) {
            // The Develocity edge takes the server's own address.
            return ImmutableEdge.builder().from(edge).publicAddress(serverAddress.getUri()).build();
        }
        return edge;
    }

    public List<Edge> getAvailableEdges() {
        return availableEdges;
    }

    public boolean hasRequestFailure() {
        return requestFailure != null;
    }

    /**
     * Only failed() sets this. A result from requestFailed() answers false here even though
     * getFailureCause() returns a cause for it.
     */
    public boolean hasFailureCause() {
        return failureCause != null;
    }

    public ServerAddress getServerAddress() {
        return serverAddress;
    }

    @Nullable
    public RequestFailure getRequestFailure() {
        return requestFailure;
    }

    /**
     * Without a requestFailure this is the cause given to the failed factory. An unexpected
     * response becomes a new Throwable naming the response code and host. Otherwise the network
     * error's cause is returned, and failing that the internal exception.
     */
    @Nullable
    public Throwable getFailureCause() {
        if (requestFailure == null) {
            return failureCause;
        }
        if (requestFailure.unexpectedResponse != null) {
            // A new Throwable is built on each call. For example, status 503 gives "Received
            // unexpected HTTP response 503 from ..." followed by the host of the initial request.
            return new Throwable("Received unexpected HTTP response " + requestFailure.unexpectedResponse.getStatus() + " from Develocity server (" + requestFailure.context.initialRequestAddress.server.getHost() + ") to check-in request.");
        }
        if (requestFailure.networkError != null) {
            return requestFailure.networkError.exception;
        }
        return requestFailure.internalException;
    }

    public static CheckInResult failed(ServerAddress develocityServerAddress, Throwable throwable) {
        return new CheckInResult(develocityServerAddress, null, Collections.emptyList(), null, throwable, false);
    }

    public static CheckInResult succeeded(ServerAddress develocityServerAddress, BuildAgentCheckinResponse response) {
        // Same as succeededViaEdge with viaEdge false, so the address of any edge with identifier
        // "develocity" is rewritten.
        return succeededViaEdge(develocityServerAddress, response, false);
    }

    public static CheckInResult succeededViaEdge(ServerAddress develocityServerAddress, BuildAgentCheckinResponse response, boolean viaEdge) {
        return new CheckInResult(
            develocityServerAddress,
            response.getUserPreferredEdge(),
            response.getAvailableEdges(),
            null,
            null,
            viaEdge
        );
    }

    public static CheckInResult requestFailed(ServerAddress develocityServerAddress, RequestFailure requestFailure) {
        // Holds no edges, so findDevelocityEdge and findAnyEdge return empty for this result.
        return new CheckInResult(develocityServerAddress, null, Collections.emptyList(), requestFailure, null, false);
    }

    public Optional<Edge> findDevelocityEdge() {
        // Matches by identifier, so for a result built with viaEdge false the edge returned
        // carries the server's URI as its public address.
        return availableEdges.stream()
            .filter(edge -> edge.getIdentifier().equals(Edge.DEVELOCITY_IDENTIFIER))
            .findAny();
    }

    public Optional<Edge> findAnyEdge() {
        return availableEdges.stream().findAny();
    }

}
