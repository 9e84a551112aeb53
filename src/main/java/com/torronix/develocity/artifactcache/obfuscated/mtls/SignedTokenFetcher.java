/*
 * Obtains a short-lived access token by sending a signed POST to the server's api/auth/token path.
 * Any RequestException or runtime exception is returned as the right side of an Either. Each call
 * builds a signer from the connection's secondary context and makes at most two attempts, signing
 * with the local clock shifted by a per-server offset. A failure response that carries a Date
 * header updates that offset before the retry, so a client clock that disagrees with the server
 * gets a second attempt aligned to server time. Responses parse into TokenOutcome: a 2xx
 * text/plain body is the token, and other statuses give a message from problem+json fields or the
 * raw body.
 */
package com.torronix.develocity.artifactcache.obfuscated.mtls;

import com.authlete.hms.SigningInfo;
import com.torronix.develocity.artifactcache.obfuscated.header.Header;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.bv.Strings;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerHttpClient;
import com.torronix.develocity.artifactcache.obfuscated.client.RequestAddress;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerSettings;
import com.torronix.develocity.artifactcache.obfuscated.functional.Either;
import com.torronix.develocity.artifactcache.obfuscated.http2.ClientConfig;
import com.torronix.develocity.artifactcache.obfuscated.http2.ServerHttpRequest;
import com.torronix.develocity.artifactcache.obfuscated.http2.ServerHttpRequest.HttpMethod;
import com.torronix.develocity.artifactcache.obfuscated.http3.ServerHttpResponse;
import com.torronix.develocity.artifactcache.obfuscated.http3.RequestResult;
import com.torronix.develocity.artifactcache.obfuscated.time.WallClock;

import java.io.IOException;
import java.security.SignatureException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SignedTokenFetcher implements TokenFetcher {
    private static final Logger log = LoggerFactory.getLogger(SignedTokenFetcher.class);

    /**
     * Resolved against the server address as the path segments api/auth/token.
     */
    private static final String[] AUTH_PATH = new String[]{"api", "auth", "token"};
    private static final String TEXT_PLAIN = "text/plain";
    private static final String PROBLEM_JSON = "application/problem+json";

    /**
     * At most two sends per fetch: the first uses the stored offset, the second any offset learned
     * from the first reply.
     */
    private static final int MAX_ATTEMPTS = 2;

    /**
     * A fixed 36-character value, used only in the debug estimate of header sizes.
     */
    private static final int REQUEST_ID_LENGTH = 9 + 2 + 25;

    private final WallClock clock;
    private final ServerHttpClient client;
    /**
     * Offset is the server Date minus local now, kept per address across calls; a missing entry
     * means zero.
     */
    private final ConcurrentMap<ServerAddress, Duration> offsets = new ConcurrentHashMap<ServerAddress, Duration>();

    SignedTokenFetcher(WallClock clock, ServerHttpClient client) {
        this.clock = clock;
        this.client = client;
    }

    @Override
    public Either<String, Exception> fetch(final ServerSettings connectionSpec) {
        try {
            return Either.left(requestToken(connectionSpec));
        } catch (RequestException | RuntimeException e) {
            return Either.right(e);
        }
    }

    private String requestToken(final ServerSettings connectionSpec) throws RequestException {
        final ServerAddress address = connectionSpec.address;

        // Requires the secondary context to be present. Otherwise get() throws NoSuchElementException,
        // which fetch returns as a failure.
        final RequestSigner signer = RequestSigner.create(ClientCertJwtConfig.create(connectionSpec, connectionSpec.settings.secondaryContext.get()));
        try {
            // The loop ends only by returning a token or throwing; attemptsLeft drops by one per
            // send.
            for (int attemptsLeft = MAX_ATTEMPTS; ; ) {
                // Signing time is local now plus the offset; a local clock 40 seconds behind the
                // server gets an offset of +40s.
                final RequestResult<TokenOutcome> result = sendSignedRequest(connectionSpec, clock.now().plus(getOffset(address)), signer);
                attemptsLeft--;
                // A failed request that produced no parsed outcome is retried once with the offset
                // unchanged; on the last attempt its failure becomes the cause.
                if (result.isFailure()) {
                    if (attemptsLeft <= 0) {
                        throw new RequestException("Failed to obtain short-lived access token via signature authentication",
                                result.getFailure().toThrowable(),
                                result.context.requestId, result.context.getRequestUrl());
                    } else {
                        continue;
                    }
                }
                final TokenOutcome outcome = result.getValue();
                if (outcome.success != null) {
                    log.debug("Successfully obtained short-lived access token via signature authentication");
                    return outcome.success.accessToken;
                }
                // Only a failure response with a Date header changes the offset; a server Date 30
                // seconds ahead of local now stores +30s.
                if (outcome.failure != null && outcome.failure.date != null) {
                    setOffset(address, Duration.between(clock.now(), outcome.failure.date));
                }
                if (attemptsLeft <= 0) {
                    // The final error carries the server's message, or "unknown error" if the
                    // outcome has no failure part.
                    String detail = outcome.failure != null ? outcome.failure.message : "unknown error";
                    throw new RequestException(String.format("Signature authentication request failed (%s)", detail),
                            result.context.requestId, result.context.getRequestUrl());
                }
                // Logged only when another attempt follows.
                log.debug("Signature authentication request failed; retrying with clock offset from server: {}", getOffset(address));
            }
        } catch (SignatureException e) {
            // A signing error is not retried.
            throw new RequestException("Failed to sign short-lived access token authentication request", e);
        }
    }

    private RequestResult<TokenOutcome> sendSignedRequest(ServerSettings connectionSpec, Instant created, RequestSigner signer) throws SignatureException {
        // The same label names the entry in both the signature and signature-input headers,
        // pairing them.
        final String label = "sig";
        final HttpMethod method = HttpMethod.POST;
        final RequestAddress address = connectionSpec.address.resolvePath(AUTH_PATH);
        final ClientCertJwtConfig config = signer.getConfig();
        // The resolved URI is signed, so its path and query become the covered path and query
        // values.
        final SigningInfo info = signer.sign(method, address.uri, created);
        // The client-cert and x-develocity-host values are the config fields the signer covers, so
        // the sent headers match the signed components; client-cert-chain repeats once per
        // certificate.
        final ClientConfig requestConfig = ClientConfig.create(connectionSpec.settings, builder -> {
            builder.header("signature", String.format("%s=%s", label, info.getSerializedSignature()));
            builder.header("signature-input", String.format("%s=%s", label, info.getSerializedSignatureMetadata()));
            builder.header("client-cert", config.clientCertHeaderValue);
            config.clientCertChainHeaderValues.forEach(certificate -> builder.header("client-cert-chain", certificate));
            builder.header("x-develocity-host", config.signatureHost);
        });
        logHeaderSizes(requestConfig);
        // The response handler turns the reply into a TokenOutcome.
        return client.execute(new ServerHttpRequest<>(
                requestConfig,
                address,
                method,
                Optional.empty(),
                response -> TokenOutcome.parse(response)));
    }

    /**
     * Estimates header bytes as name plus ": " plus value plus "\r\n" for each configured header,
     * plus fixed entries for X-Request-Id and Accept-Encoding and one closing line end. For
     * example, a 100-character client-cert value counts 11+4+100=115.
     */
    private static void logHeaderSizes(ClientConfig requestConfig) {
        if (!log.isDebugEnabled()) {
            return;
        }
        HeaderSizeCounter counter = new HeaderSizeCounter();
        for (Header header : requestConfig.headers) {
            counter.addHeader(header.name(), header.value().length());
        }
        counter.addHeader("X-Request-Id", REQUEST_ID_LENGTH);
        counter.addHeader("Accept-Encoding", "gzip".length());
        counter.addLineEnd();
        log.debug("Signature authentication request header sizes: total={}, per line: {}", counter.size, counter.line);
    }

    private static final class HeaderSizeCounter {
        private static final String SEPARATOR = ": ";
        private static final String LINE_END = "\r\n";
        /**
         * Adds 4 to each header: 2 for the separator and 2 for the line end.
         */
        private static final int HEADER_OVERHEAD = SEPARATOR.length() + LINE_END.length();

        int size = 0;
        final StringBuilder line = new StringBuilder();

        void addLineEnd() {
            size += LINE_END.length();
        }

        void addHeader(String name, int valueLength) {
            int headerSize = headerSize(name, valueLength);
            size += headerSize;
            // A comma goes only between entries, never before the first.
            if (!Strings.isEmpty(line)) {
                line.append(", ");
            }
            line.append(name).append("=").append(headerSize);
        }

        private static int headerSize(String name, int valueLength) {
            return name.length() + HEADER_OVERHEAD + valueLength;
        }
    }

    private static final class TokenSuccess {
        final String accessToken;

        TokenSuccess(String accessToken) {
            this.accessToken = accessToken;
        }
    }

    private static final class TokenFailure {
        final String message;
        final @Nullable Instant date;

        TokenFailure(String message, @Nullable Instant date) {
            this.message = message;
            this.date = date;
        }
    }

    private static final class TokenOutcome {
        final @Nullable TokenSuccess success;
        final @Nullable TokenFailure failure;

        TokenOutcome(@Nullable TokenSuccess success, @Nullable TokenFailure failure) {
            this.success = success;
            this.failure = failure;
        }

        static TokenOutcome success(String accessToken) {
            return new TokenOutcome(new TokenSuccess(accessToken), null);
        }

        static TokenOutcome failure(TokenFailure failure) {
            return new TokenOutcome(null, failure);
        }

        private static TokenOutcome parse(ServerHttpResponse response) throws IOException {
            int code = response.getResponseCode();
            // Any status outside 200..299, including redirects, is parsed as a failure.
            if (code >= 200 && code < 300) {
                return parseSuccess(response);
            } else {
                return parseFailure(response);
            }
        }

        private static TokenOutcome parseSuccess(ServerHttpResponse response) throws IOException {
            // String.valueOf turns a missing content type into "null", so a 2xx reply without a
            // type fails this check.
            if (String.valueOf(response.getContentType()).startsWith(SignedTokenFetcher.TEXT_PLAIN)) {
                return TokenOutcome.success(Strings.readAsString(response.getBodyStream()));
            }
            // A 2xx reply that is not text/plain is thrown and does not become an outcome.
            throw response.toUnexpectedResponseException();
        }

        private static TokenOutcome parseFailure(ServerHttpResponse response) throws IOException {
            final int code = response.getResponseCode();

            String detail;
            // A problem+json body is reduced to its detail, title or message; any other body is
            // used as plain text.
            if (String.valueOf(response.getContentType()).startsWith(PROBLEM_JSON)) {
                detail = SignedTokenFetcher.extractProblemDetail(response.readObjectMap());
            } else {
                detail = Strings.readAsString(response.getBodyStream());
            }
            // For example, 401 with detail "Signature expired" gives "error status 401: Signature
            // expired"; an empty detail gives "error status 401".
            String message = (detail == null || detail.isEmpty())
                    ? String.format("error status %d", code)
                    : String.format("error status %d: %s", code, detail);

            return TokenOutcome.failure(new TokenFailure(message, parseDate(response)));
        }

        private static @Nullable Instant parseDate(ServerHttpResponse response) {
            // Reads the Date header in RFC 1123 format; a missing header gives null, and a
            // malformed one throws DateTimeParseException.
            return Optional.ofNullable(response.getHeader("date"))
                    .map(s -> ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME))
                    .map(ChronoZonedDateTime::toInstant)
                    .orElse(null);
        }
    }

    private void setOffset(ServerAddress address, Duration offset) {
        offsets.put(address, offset);
    }

    Duration getOffset(ServerAddress address) {
        // Zero until a failure response has supplied a Date for this address.
        return offsets.getOrDefault(address, Duration.ZERO);
    }

    /**
     * Returns the first non-empty value of detail, title, then message, or null if none is set; a
     * non-string value throws ClassCastException.
     */
    static @Nullable String extractProblemDetail(Map<String, Object> problemJson) {
        String detail = (String) problemJson.get("detail");
        if (!Strings.isEmpty(detail)) {
            return detail;
        }
        String title = (String) problemJson.get("title");
        if (!Strings.isEmpty(title)) {
            return title;
        }
        // fall back to a non-standard "message" property
        String message = (String) problemJson.get("message");
        return !Strings.isEmpty(message) ? message : null;
    }
}
