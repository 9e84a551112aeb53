/*
 * Resolves a token per server address and remembers the first outcome, success or failure, for the
 * life of the instance. A failed signature authentication is therefore logged once and never
 * retried. On a later call, a remembered success triggers a new fetch through the delegate, whose
 * own caching decides whether the token is reused, while a remembered failure gives an empty
 * result. The delegate and the map are transient and are rebuilt from the supplier when an
 * instance is deserialized.
 */
package com.torronix.develocity.artifactcache.obfuscated.mtls;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerSettings;
import com.torronix.develocity.artifactcache.obfuscated.functional.Either;
import com.torronix.develocity.artifactcache.obfuscated.reference.LateInitRef;
import com.torronix.develocity.artifactcache.obfuscated.reference.Ref;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CachingTokenSource implements TokenSource, Serializable {
    private static final Logger log = LoggerFactory.getLogger(CachingTokenSource.class);

    /**
     * Kept so readObject can rebuild the delegate; Java serialization requires this supplier to be
     * serializable for the whole object to serialize.
     */
    private final Supplier<TokenFetcher> delegateSupplier;
    transient TokenFetcher delegate;

    /**
     * Holds the first outcome per address and is never evicted.
     */
    private transient ConcurrentMap<ServerAddress, Either<String, Exception>> cache;

    CachingTokenSource(Supplier<TokenFetcher> delegateSupplier) {
        this.delegateSupplier = delegateSupplier;
        this.delegate = delegateSupplier.get();
        this.cache = new ConcurrentHashMap<ServerAddress, Either<String, Exception>>();
    }

    @Override
    public Optional<String> resolveToken(final ServerSettings connectionSpec) {
        final ServerAddress address = connectionSpec.address;

        // Set only when the mapping function runs during this call, which tells a fresh fetch
        // apart from a hit on an earlier outcome.
        LateInitRef<Either<String, Exception>> initRef = Ref.lateInitOf();

        final Either<String, Exception> result = this.cache.computeIfAbsent(address, (k) -> {
            Either<String, Exception> fetched = this.delegate.fetch(connectionSpec);
            fetched.accept(
                    (s) -> {
                    },
                    (e) -> logFailure(address, e));
            initRef.initialize(fetched);
            return fetched;
        });
        // This call performed the fetch, so its outcome is returned as is.
        if (initRef.isInitialized()) {
            return result.leftOptional();
        } else {
            // On a hit, an earlier success means fetch again so the caller gets the delegate's
            // current token; an earlier failure returns empty without retrying.
            return result.isLeft() ? this.delegate.fetch(connectionSpec).leftOptional() : Optional.empty();
        }
    }

    private static void logFailure(ServerAddress address, Exception cause) {
        // SLF4J treats the trailing exception argument, which has no placeholder, as the throwable
        // to log with its stack trace.
        log.warn("Develocity signature-based authentication failed for {} and will not be used for this build: {}", address.getUri(), describe(cause), cause);
        if (cause instanceof RequestException) {
            RequestException requestException = (RequestException) cause;
            logRequestDetails(requestException.getRequestId(), requestException.getRequestUrl());
        }
    }

    private static void logRequestDetails(@Nullable String requestId, @Nullable URL requestUrl) {
        // Details are printed only when the server supplied a request id; the URL line is
        // optional.
        if (requestId != null && log.isWarnEnabled()) {
            StringBuilder builder = new StringBuilder(
                    "If you require assistance with this problem, please report it to your Develocity administrator and include the following:\n\n----------");
            if (requestUrl != null) {
                builder.append("\nRequest URL: ").append(requestUrl);
            }
            builder.append("\nRequest ID: ").append(requestId);
            builder.append("\n----------");
            log.warn(builder.toString());
        }
    }

    /**
     * Joins the messages along the cause chain with ": ", using the class's simple name when a
     * message is null or empty, for at most 10 levels. For example, IOException("timeout") caused
     * by a SocketException with no message gives "timeout: SocketException".
     */
    private static String describe(Throwable cause) {
        StringBuilder builder = new StringBuilder();
        int depth = 0;
        for (Throwable t = cause; t != null && depth < 10; t = t.getCause(), depth++) {
            String message = t.getMessage();
            if (message == null || message.isEmpty()) {
                message = t.getClass().getSimpleName();
            }
            if (builder.length() > 0) {
                builder.append(": ");
            }
            builder.append(message);
            // Stops on a throwable that reports itself as its cause; the depth limit bounds longer
            // cycles.
            if (t.getCause() == t) {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * Restores the transient state; the cache starts empty, so a deserialized copy fetches again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.delegate = delegateSupplier.get();
        this.cache = new ConcurrentHashMap<ServerAddress, Either<String, Exception>>();
    }
}
