/*
 * Caches one short-lived access token per server address in front of another fetcher, and
 * refreshes it once its expiry has passed. If a refresh fails, the last token is kept. Each
 * token's lifetime comes from the TTL in the connection's secondary context, or from the default
 * when that context is absent. When a fetch fails and there is no earlier token, the failure
 * leaves the map's compute callback as an unchecked wrapper and is turned back into the right side
 * of the result.
 */
package com.torronix.develocity.artifactcache.obfuscated.mtls;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torronix.develocity.artifactcache.obfuscated.tls.MtlsConfiguration;
import com.torronix.develocity.artifactcache.obfuscated.config.TokenDefaults;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerHttpClient;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerSettings;
import com.torronix.develocity.artifactcache.obfuscated.functional.Either;
import com.torronix.develocity.artifactcache.obfuscated.time.WallClock;

final class CachedTokenFetcher implements TokenFetcher {
    private static final Logger log = LoggerFactory.getLogger(CachedTokenFetcher.class);

    private final WallClock clock;
    private final TokenFetcher delegate;

    /**
     * compute on a ConcurrentHashMap runs atomically per key, so two callers for one address do
     * not both call the delegate for the same stale or missing entry.
     */
    private final ConcurrentMap<ServerAddress, CachedToken> tokens = new ConcurrentHashMap<ServerAddress, CachedToken>();

    CachedTokenFetcher(WallClock clock, TokenFetcher delegate) {
        this.clock = clock;
        this.delegate = delegate;
    }

    @Override
    public Either<String, Exception> fetch(final ServerSettings connectionSpec) {
        final ServerAddress address = connectionSpec.address;
        final Duration tokenTtl = connectionSpec.settings.secondaryContext
                .map(MtlsConfiguration::tokenTtl)
                .orElse(TokenDefaults.DEFAULT_TOKEN_TTL);
        // This instant is read once, before compute, and is used only for the expiry check; a new
        // token's expiry is measured from a fresh clock read taken after the delegate returns.
        final Instant now = clock.now();

        try {
            return Either.left(
                    tokens.compute(address, (k, cached) -> {
                        // An entry counts as expired when now is at or past its expiry; see
                        // isExpiredAt.
                        if (cached == null || cached.isExpiredAt(now)) {
                            if (cached != null) {
                                log.debug("Cached short-lived access token for {} has expired at {}, refreshing", address, cached.expiry);
                            }
                            return delegate.fetch(connectionSpec)
                                    .fold(token -> {
                                                CachedToken cachedToken = newCachedToken(token, tokenTtl);
                                                log.debug("Caching short-lived access token for {} with expiry at {}", address.getUri(), cachedToken.expiry);
                                                return cachedToken;
                                            },
                                            e -> {
                                                if (cached != null) {
                                                    log.debug("Refresh of short-lived access token for {} failed; continuing with last obtained token", address.getUri(), e);
                                                    // The stale entry keeps its past expiry, so every
                                                    // later call retries the delegate until a refresh
                                                    // succeeds.
                                                    return cached;
                                                } else {
                                                    // compute rethrows an unchecked exception and leaves
                                                    // the mapping unchanged, so no entry is stored and
                                                    // the next call tries the delegate again.
                                                    throw new TokenRefreshException(e);
                                                }
                                            });
                        }
                        log.debug("Using cached short-lived access token for {} with expiry at {}", address.getUri(), cached.expiry);
                        return cached;
                    }).token);
        } catch (TokenRefreshException refreshFailure) {
            // Hands the caller the delegate's original exception, not the wrapper.
            return Either.right((Exception) refreshFailure.getCause());
        }
    }

    /**
     * Lets a delegate failure escape the compute lambda, which can only return a CachedToken.
     */
    private static final class TokenRefreshException extends RuntimeException {
        TokenRefreshException(Exception cause) {
            super(cause);
        }
    }

    private CachedToken newCachedToken(String token, Duration tokenTtl) {
        // For example, a token cached at time t with a 300-second TTL expires at t+300s.
        Instant expiry = clock.now().plus(tokenTtl);
        return new CachedToken(token, expiry);
    }

    /**
     * Puts a token in directly without calling the delegate, replacing any entry for the address;
     * expiry counts from now.
     */
    void cacheToken(ServerAddress address, String token, Duration tokenTtl) {
        tokens.put(address, newCachedToken(token, tokenTtl));
    }

    private static final class CachedToken {
        final String token;
        final Instant expiry;

        CachedToken(String token, Instant expiry) {
            this.token = token;
            this.expiry = expiry;
        }

        boolean isExpiredAt(Instant now) {
            // The boundary is inclusive: at exactly the expiry instant, the token is already
            // expired.
            return !now.isBefore(expiry);
        }
    }

    /**
     * Wires a signed fetcher over a new HTTP client and wraps it in this cache; both use the same
     * clock.
     */
    static CachedTokenFetcher create(WallClock clock) {
        ServerHttpClient client = new ServerHttpClient();
        SignedTokenFetcher signed = new SignedTokenFetcher(clock, client);
        return new CachedTokenFetcher(clock, signed);
    }
}
