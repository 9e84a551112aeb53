/*
 * Performs the check-in as an HTTP GET to the server's check-in endpoint. checkIn builds a client
 * config with an Accept header, a retry count and an optional bearer token, then sends the request
 * with readResponse as its decoder. readResponse parses a JSON body and records whether an X-Edge
 * header was present, or throws for a problem document or any other content type. toCheckInResult
 * then maps the client's request result into either a successful result carrying that edge flag or
 * a request failure.
 */
package com.torronix.develocity.artifactcache.obfuscated.checkin;

import static com.torronix.develocity.artifactcache.obfuscated.constants.Constants.CHECKIN_PATH;
import static com.torronix.develocity.artifactcache.obfuscated.constants.Constants.JSON_CONTENT_TYPE;
import static com.torronix.develocity.artifactcache.obfuscated.constants.Constants.PROBLEM_JSON_CONTENT_TYPE;

import java.io.IOException;
import java.util.Optional;

import com.torronix.develocity.artifactcache.obfuscated.access.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.apiproblem.ApiProblem;
import com.torronix.develocity.artifactcache.obfuscated.checkin2.BuildAgentCheckinResponse;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerHttpClient;
import com.torronix.develocity.artifactcache.obfuscated.client.RequestAddress;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerSettings;
import com.torronix.develocity.artifactcache.obfuscated.http2.ClientConfig;
import com.torronix.develocity.artifactcache.obfuscated.http2.ServerHttpRequest;
import com.torronix.develocity.artifactcache.obfuscated.http3.ServerHttpResponse;
import com.torronix.develocity.artifactcache.obfuscated.http3.RequestResult;
import com.torronix.develocity.artifactcache.obfuscated.json.ObjectMappers;
import com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions;
import com.torronix.develocity.artifactcache.obfuscated.result.CheckInResult;
import com.torronix.develocity.artifactcache.obfuscated.function.Consumers;

public class HttpCheckInAction implements CheckInAction {

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String ACCEPT_HEADER = "Accept";
    private static final String EDGE_HEADER = "X-Edge";

    private final ServerHttpClient client;
    private final ServerSettings connectionSpec;

    /**
     * Pairs the parsed body with whether the response carried the X-Edge header. CheckInResult
     * uses the flag to decide whether to rewrite the address of the edge whose identifier is
     * "develocity".
     */
    private static final class ResponseWithEdge {
        final BuildAgentCheckinResponse response;
        final boolean viaEdge;

        ResponseWithEdge(BuildAgentCheckinResponse response, boolean viaEdge) {
            this.response = response;
            this.viaEdge = viaEdge;
        }
    }

    public HttpCheckInAction(ServerSettings connectionSpec) {
        // Rejects a public server address up front, so the error comes at construction rather than
        // at check-in time.
        Preconditions.checkState(!connectionSpec.address.isPublic(), () -> "Checking in with a public Develocity server is unsupported");
        this.client = new ServerHttpClient();
        this.connectionSpec = connectionSpec;
    }

    @Override
    public CheckInResult checkIn(AccessKeyRegistry accessKeyRegistry) {

        // Splitting "/build-agent/checkin/v1" on "/" gives the segments "", "build-agent",
        // "checkin" and "v1". The leading empty segment comes from the leading slash.
        RequestAddress requestAddress = connectionSpec.address.resolvePath(CHECKIN_PATH.split("/"));

        // A GET with no body, whose response is decoded by readResponse.
        ServerHttpRequest<ResponseWithEdge> request = new ServerHttpRequest<>(
            buildCheckInConfig(connectionSpec, accessKeyRegistry),
            requestAddress, ServerHttpRequest.HttpMethod.GET, Optional.empty(),
            HttpCheckInAction::readResponse
        );
        return Consumers.map(client.execute(request), requestResult ->
            toCheckInResult(connectionSpec.address, requestResult)
        );
    }

    @Override
    public ServerAddress getServerAddress() {
        return connectionSpec.address;
    }

    private static CheckInResult toCheckInResult(ServerAddress develocityServerAddress, RequestResult<ResponseWithEdge> requestResult) {
        // Both branches return a result, so failures reach callers as data rather than as
        // exceptions.
        if (requestResult.isFailure()) {
            return CheckInResult.requestFailed(develocityServerAddress, requestResult.getFailure());
        } else {
            ResponseWithEdge result = requestResult.getValue();
            return CheckInResult.succeededViaEdge(develocityServerAddress, result.response, result.viaEdge);
        }
    }

    private static ResponseWithEdge readResponse(ServerHttpResponse response) throws IOException {
        // A missing content type becomes the string "null" because switching on a null String
        // throws NullPointerException, and that string then falls to default. A content type
        // matches a case only if it equals the constant exactly.
        switch (Optional.ofNullable(response.getContentType()).orElse("null")) {
            case JSON_CONTENT_TYPE:
                BuildAgentCheckinResponse checkinResponse = readSuccessBody(response);
                // Only the header's presence is checked, so any value, even an empty one, counts
                // as via an edge.
                boolean viaEdge = response.getHeader(EDGE_HEADER) != null;
                return new ResponseWithEdge(checkinResponse, viaEdge);
            case PROBLEM_JSON_CONTENT_TYPE:
                // The problem document is parsed and thrown as the exception it describes.
                throw readProblemBody(response).toException();
            default:
                throw response.toUnexpectedResponseException();
        }
    }

    private static ClientConfig buildCheckInConfig(ServerSettings connectionSpec, AccessKeyRegistry accessKeyRegistry) {
        // The key is looked up by the server host together with the configured key. When none is
        // found, the request is sent without an Authorization header.
        Optional<String> accessKey = accessKeyRegistry.findAccessKey(connectionSpec.address.getHost(), connectionSpec.accessKey);
        return ClientConfig.create(connectionSpec.settings, builder -> {
            // Accept lists both types that readResponse can decode, and the retry count is the
            // shared maxAttempts of 3.
            builder.header(ACCEPT_HEADER, String.join(", ", JSON_CONTENT_TYPE, PROBLEM_JSON_CONTENT_TYPE))
                .retries(maxAttempts);
            accessKey.ifPresent(s -> builder.header(AUTHORIZATION_HEADER, "Bearer " + s));
        });
    }

    private static BuildAgentCheckinResponse readSuccessBody(ServerHttpResponse response) throws IOException {
        return ObjectMappers.getMapper().readValue(response.getBodyStream(), BuildAgentCheckinResponse.class);
    }

    private static ApiProblem readProblemBody(ServerHttpResponse response) throws IOException {
        return ObjectMappers.getMapper().readValue(response.getBodyStream(), ApiProblem.class);
    }

}
