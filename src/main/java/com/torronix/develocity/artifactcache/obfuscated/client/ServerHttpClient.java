/*
 * Sends a blocking request through HttpURLConnection and turns each outcome into a RequestResult.
 * The one exception thrown is IllegalArgumentException, for a destination URI that cannot become a
 * URL. Each execute call makes one request ID and RequestContext, applies the ClientConfig
 * timeouts and headers to a new connection on every attempt, and passes the response to the
 * request's responseReader. Network errors that NetworkFailure judges likely temporary are retried
 * until the attempt budget runs out.
 */
package com.torronix.develocity.artifactcache.obfuscated.client;

import com.torronix.develocity.artifactcache.obfuscated.constants.Constants;
import com.torronix.develocity.artifactcache.obfuscated.header.Header;
import com.torronix.develocity.artifactcache.obfuscated.http2.ClientConfig;
import com.torronix.develocity.artifactcache.obfuscated.http2.ServerHttpRequest;
import com.torronix.develocity.artifactcache.obfuscated.http3.ServerHttpResponse;
import com.torronix.develocity.artifactcache.obfuscated.http3.NetworkFailure;
import com.torronix.develocity.artifactcache.obfuscated.http3.RequestContext;
import com.torronix.develocity.artifactcache.obfuscated.http3.RequestFailure;
import com.torronix.develocity.artifactcache.obfuscated.http3.RequestResult;
import com.torronix.develocity.artifactcache.obfuscated.http3.ResponseIoException;
import com.torronix.develocity.artifactcache.obfuscated.http3.UnexpectedResponseException;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Blocking HTTP client for requests to the Develocity server. It never throws for HTTP or network
 * trouble: those come back as a failed result. The response reader sees every status code.
 */
public final class ServerHttpClient {

    public <T> RequestResult<T> execute(ServerHttpRequest<T> request) {
        ClientConfig config = request.config;
        // One ID per execute call, so every retry of this request sends the same value in the
        // request ID header.
        String requestId = UUID.randomUUID().toString();
        RequestContext context;
        try {
            context = new RequestContext(request.destination, requestId, List.of(request.destination.uri.toURL()));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        // config.retries counts all attempts, the first one included.
        for (int attemptsLeft = config.retries - 1; ; attemptsLeft--) {
            try {
                // A URL whose scheme does not yield an HttpURLConnection fails this cast and ends
                // in the generic Exception branch.
                HttpURLConnection connection = (HttpURLConnection) context.getRequestUrl().openConnection();
                connection.setRequestMethod(request.method.name());
                connection.setConnectTimeout((int) config.connectTimeout.toMillis());
                connection.setReadTimeout((int) config.readTimeout.toMillis());
                if (!config.httpsRequiresTrust && connection instanceof HttpsURLConnection https) {
                    https.setSSLSocketFactory(trustAll().getSocketFactory());
                    https.setHostnameVerifier((host, session) -> true);
                }
                for (Header header : config.headers) {
                    connection.addRequestProperty(header.name(), header.value());
                }
                // Set after the configured headers, so it replaces any configured header of the
                // same name.
                connection.setRequestProperty(Constants.REQUEST_ID_HEADER, requestId);
                // getResponseCode sends the request and waits for the status. The try block closes
                // the response even when the reader throws.
                try (ServerHttpResponse response = new ServerHttpResponse(context, connection.getResponseCode(), connection)) {
                    return RequestResult.ofValue(context, request.responseReader.read(response));
                }
            } catch (UnexpectedResponseException e) {
                // The server did answer, so this is reported with its response and not retried.
                return RequestResult.ofFailure(RequestFailure.fromUnexpectedResponse(context, e.getUnexpectedResponse()));
            } catch (IOException | ResponseIoException e) {
                // The ResponseIoException wrapper is unwrapped so that NetworkFailure classifies
                // the underlying I/O cause.
                NetworkFailure failure = NetworkFailure.from(e instanceof ResponseIoException r ? r.getCauseException() : e);
                if (!failure.likelyTemporary || attemptsLeft <= 0) {
                    return RequestResult.ofFailure(RequestFailure.fromNetworkError(context, failure));
                }
                // Gets the count before this iteration's decrement, so with retries of 3 it is
                // called with 2 and then 1.
                config.retryListener.onRetry(failure.exception, attemptsLeft);
            } catch (Exception e) {
                // Any other failure, including one thrown by the reader, is reported once and not
                // retried.
                return RequestResult.ofFailure(RequestFailure.fromException(context, e));
            }
        }
    }

    private static SSLContext trustAll() throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
        return sslContext;
    }
}
