package com.torronix.develocity.artifactcache.obfuscated.network;

import com.torronix.develocity.artifactcache.obfuscated.events.NetworkObserver;
import com.torronix.develocity.artifactcache.obfuscated.events.HttpConnectionEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.HttpExchangeEvent;
import com.linecorp.armeria.client.Client;
import com.linecorp.armeria.client.ClientRequestContext;
import com.linecorp.armeria.client.HttpClient;
import com.linecorp.armeria.client.RequestOptionsBuilder;
import com.linecorp.armeria.client.SimpleDecoratingClient;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.RequestHeaders;
import com.linecorp.armeria.common.logging.ClientConnectionTimings;

import io.netty.util.AttributeKey;

import java.util.function.Function;

/**
 * Armeria decorator that records JFR HTTP exchange and connection events for each request. It also
 * forwards the protocol and attempt to a NetworkObserver attached to the request, if there is one.
 */
public class NetworkObservingClient extends SimpleDecoratingClient<HttpRequest, HttpResponse> implements HttpClient {

    /**
     * The key is named after this class so it stays distinct from other context attributes. It is
     * set only through withNetworkObserver.
     */
    private static final AttributeKey<NetworkObserver> PROTOCOL_CONSUMER = AttributeKey.valueOf(NetworkObservingClient.class.getName() + ".protocolConsumer");

    private NetworkObservingClient(Client<HttpRequest, HttpResponse> delegate) {
        super(delegate);
    }

    /**
     * Pass this to an Armeria client builder's decorator method. Each built client is then wrapped
     * around its delegate.
     */
    public static Function<? super HttpClient, NetworkObservingClient> decorator() {
        return NetworkObservingClient::new;
    }

    @Override
    public HttpResponse execute(ClientRequestContext ctx, HttpRequest req) throws Exception {
        // Null when the request options were not built with withNetworkObserver. In that case nothing
        // is forwarded.
        NetworkObserver networkObserver = ctx.attr(PROTOCOL_CONSUMER);

        if (networkObserver != null) {
            // This waits only for the request side of the log. The observer gets the protocol and
            // current attempt even if the response is still pending or never arrives.
            ctx.log().whenRequestComplete().thenAccept(log -> {
                networkObserver.accept(log.sessionProtocol().uriText());
                networkObserver.accept(log.currentAttempt());
            });
        }

        HttpExchangeEvent exchangeEvent = new HttpExchangeEvent();
        HttpConnectionEvent connectionEvent = new HttpConnectionEvent();
        // Fresh events are checked before begin. When neither event type is enabled in a
        // recording, no log callback is registered and the request takes no extra work.
        if (exchangeEvent.shouldCommit() || connectionEvent.shouldCommit()) {

            // whenComplete covers both request and response, so response headers, lengths and end
            // times can be read here.
            ctx.log().whenComplete().thenAccept(log -> {
                ClientConnectionTimings timings = log.connectionTimings();
                RequestHeaders headers = log.requestHeaders();
                // timings is null when the log holds no connection timings. The connection event
                // is then skipped, but the exchange event still commits with
                // newConnection false.
                if (connectionEvent.shouldCommit() && timings != null) {
                    connectionEvent.authority = headers.authority();
                    connectionEvent.connectionAcquisitionDuration = timings.connectionAcquisitionDurationNanos();
                    connectionEvent.dnsResolutionDuration = timings.dnsResolutionDurationNanos();
                    connectionEvent.pendingAcquisitionDuration = timings.pendingAcquisitionDurationNanos();
                    connectionEvent.socketConnectDuration = timings.socketConnectDurationNanos();
                    connectionEvent.tlsHandshakeDuration = timings.tlsHandshakeDurationNanos();
                    connectionEvent.commit();
                }

                if (exchangeEvent.shouldCommit()) {
                    exchangeEvent.authority = headers.authority();
                    exchangeEvent.path = req.path();
                    exchangeEvent.method = req.method().name();
                    exchangeEvent.statusCode = log.responseHeaders().status().code();
                    exchangeEvent.requestLength = log.requestLength();
                    exchangeEvent.responseLength = log.responseLength();
                    exchangeEvent.protocol = log.sessionProtocol().uriText();
                    exchangeEvent.newConnection = timings != null;
                    long requestStartTimeNanos = log.requestStartTimeNanos();
                    // Null when no response byte was recorded. In that case timeToFirstByte
                    // keeps its default.
                    Long firstByteTimeNanos = log.responseFirstBytesTransferredTimeNanos();
                    if (firstByteTimeNanos != null) {
                        // For example, a request start of 1_000_000 and a first byte at 3_500_000
                        // give 2_500_000 ns.
                        exchangeEvent.timeToFirstByte = firstByteTimeNanos - requestStartTimeNanos;
                    }
                    // Request and total durations are measured from request start. Response
                    // duration is measured from response start. For example, a request from 1_000
                    // to 4_000 and a response from 5_000 to 9_000 give 3_000, 4_000 and 8_000 ns.
                    exchangeEvent.requestDuration = log.requestEndTimeNanos() - requestStartTimeNanos;
                    exchangeEvent.responseDuration = log.responseEndTimeNanos() - log.responseStartTimeNanos();
                    exchangeEvent.totalDuration = log.responseEndTimeNanos() - requestStartTimeNanos;
                    exchangeEvent.commit();
                }
            });
            // begin runs after the callback is registered and before delegating. Each event
            // therefore spans the delegated execution up to its commit in the callback.
            exchangeEvent.begin();
            connectionEvent.begin();
        }

        // The request and response are passed through unchanged, whether or not events are
        // recorded.
        return unwrap().execute(ctx, req);
    }

    /**
     * Stores the observer as a request attribute so execute can find it. The same builder is returned
     * for chaining.
     */
    public static RequestOptionsBuilder withNetworkObserver(RequestOptionsBuilder requestOptionsBuilder, NetworkObserver networkObserver) {
        requestOptionsBuilder.attr(PROTOCOL_CONSUMER, networkObserver);
        return requestOptionsBuilder;
    }
}
