/*
 * Talks to a remote cache server over HTTP through an Armeria WebClient. It checks in to read
 * entitlement flags, asks which keys exist and how large they are, uploads manifests and archives
 * by key, looks up the newest manifest matching key prefixes, and streams archives into a local
 * directory. Every response passes through EdgeHeaderChecker, which validates the server's X-Edge
 * version header. A 403 or an incompatible version stores a TerminalArtifactCacheException in the
 * shared terminalError reference, after which check-in, existence checks and uploads fail at once
 * without sending a request. Each call wraps its request in a network event that is committed when
 * the call completes.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.exception.TerminalArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.function.Consumers;
import com.torronix.develocity.artifactcache.obfuscated.async.Futures;
import com.torronix.develocity.artifactcache.obfuscated.client.RequestAddress;
import com.torronix.develocity.artifactcache.obfuscated.events.BatchManifestDownload;
import com.torronix.develocity.artifactcache.obfuscated.events.RemoteBatchPresenceCheck;
import com.torronix.develocity.artifactcache.obfuscated.events.CheckInEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.NetworkObserver;
import com.torronix.develocity.artifactcache.obfuscated.events.DownloadEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.UploadEvent;
import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;
import com.torronix.develocity.artifactcache.obfuscated.manifest.EntrySizes;
import com.torronix.develocity.artifactcache.obfuscated.manifest.KeySelector;
import com.torronix.develocity.artifactcache.obfuscated.manifest.PrefixSelector;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperationRecorder;
import com.torronix.develocity.artifactcache.obfuscated.stats.StoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.connection2.ConnectedEdge;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.network.NetworkObservingClient;
import com.torronix.develocity.artifactcache.obfuscated.version2.KnownVersions;
import com.torronix.develocity.artifactcache.obfuscated.version2.MajorMinorVersion;
import com.torronix.enterprise.java.storage.StorageSize;
import com.linecorp.armeria.client.ClientFactory;
import com.linecorp.armeria.client.ClientFactoryBuilder;
import com.linecorp.armeria.client.RequestOptions;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.client.WebClientBuilder;
import com.linecorp.armeria.client.logging.LoggingClient;
import com.linecorp.armeria.client.retry.RetryRule;
import com.linecorp.armeria.client.retry.RetryingClient;
import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.common.SplitHttpResponse;
import com.linecorp.armeria.common.stream.ByteStreamMessage;
import com.linecorp.armeria.common.stream.StreamMessage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves the ArtifactCache operations against one connected edge location. An instance owns its
 * WebClient and, when a custom factory was built, must be closed to release it.
 */
class ArtifactCacheClient implements ArtifactCache {

    /**
     * These paths are appended under the artifact-cache segment that the constructor adds to the
     * edge address.
     */
    private static final String CHECK_IN_PATH = "/check-in";
    private static final String LOOKUP_LATEST_PATH = "/cache/lookup-latest";
    private static final String CHECK_EXISTENCE_PATH = "/cache/check-existence";
    private static final String CACHE_PATH_PREFIX = "/cache/";

    /**
     * Compared with response.status().code() in the switch statements below, so they must stay
     * compile-time constants to be usable as case labels.
     */
    private static final int HTTP_OK = 200;
    private static final int HTTP_NOT_FOUND = 404;
    private static final int HTTP_FORBIDDEN = 403;
    private static final int HTTP_PAYLOAD_TOO_LARGE = 413;

    private static final DateTimeFormatter ISO_INSTANT_FORMATTER = DateTimeFormatter.ISO_INSTANT;

    /**
     * Sent with each PUT, holding elementType.label() of the uploaded entry.
     */
    static final String ENTRY_TYPE_HEADER = "X-Universal-Cache-Entry-Type";

    /**
     * Read from check-existence responses as a byte count and passed on as the optional maximum
     * entry size in ArtifactSizes.
     */
    public static final String MAX_ENTRY_SIZE_HEADER = "X-Max-Entry-Size-Bytes";
    /**
     * Read from lookup-latest responses as the key that matched. When it is absent, the returned
     * ArtifactRef is named unknown-name.
     */
    public static final String MATCHED_IMAGE_KEY_HEADER = "X-Matched-Image-Key";

    /**
     * Holds the first fatal failure seen by this client and is shared with EdgeHeaderChecker.
     * Because every writer uses compareAndSet(null, ...), only the earliest error is kept.
     * fetchFlags, fetchSizes and storeStream return it as a failed future instead of sending a
     * request.
     */
    private final AtomicReference<Throwable> terminalError = new AtomicReference<>();
    private final ConnectedEdge edgeLocation;
    private final WebClient client;
    /**
     * Holds the custom ClientFactory, or null when Armeria's default factory is used. close()
     * releases it only in the non-null case.
     */
    private final @Nullable AutoCloseable clientCloseable;
    private final EntitlementVerifier tokenVerifier;
    private final EdgeHeaderChecker edgeHeaderChecker;
    private final ConsoleLogger consoleLogger;

    ArtifactCacheClient(
        ConnectedEdge edgeLocation,
        String internalToken,
        HttpMode httpMode,
        Duration edgeResponseTimeout,
        EntitlementVerifier tokenVerifier,
        ConsoleLogger consoleLogger,
        boolean allowUntrustedServer
    ) {
        this.edgeLocation = edgeLocation;
        // Every request path below, such as /check-in, is appended under this segment of the edge
        // address.
        RequestAddress endpoint = edgeLocation.address().addPathSegments("artifact-cache");

        ClientHandle clientHandle = newClientHandle(
            endpoint,
            internalToken,
            httpMode,
            edgeResponseTimeout,
            allowUntrustedServer
        );
        this.client = clientHandle.client;
        this.clientCloseable = clientHandle.closeable();
        this.tokenVerifier = tokenVerifier;
        // Passes this client's own terminalError, so a version failure found on any response also
        // stops later gated calls.
        this.edgeHeaderChecker = new EdgeHeaderChecker(consoleLogger, terminalError);
        this.consoleLogger = consoleLogger;
    }

    @Override
    public Optional<ConnectedEdge> findCacheConfig() {
        // The result is always present, since the client is built for a single connected edge.
        return Optional.of(edgeLocation);
    }

    private static ClientHandle newClientHandle(
        RequestAddress endpoint,
        String internalToken,
        HttpMode httpMode,
        Duration edgeResponseTimeout,
        boolean allowUntrustedServer
    ) {
        // Retries HEAD, GET, PUT and POST on 5xx statuses, on UNKNOWN status, on timeouts and on
        // requests the server never processed, using the default backoff between attempts.
        RetryRule retryRule = RetryRule
            .builder(HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT, HttpMethod.POST)
            .onServerErrorStatus()
            .onStatus(HttpStatus.UNKNOWN)
            .onTimeoutException()
            .onUnprocessed()
            .thenBackoff();

        // The last decorator added is the outermost, so each retry attempt passes through logging
        // and the network observer. maxTotalAttempts(3) allows one try plus up to two retries. A
        // per-attempt timeout of 0 disables the per-attempt limit, leaving edgeResponseTimeout to
        // bound the whole exchange. maxResponseLength(0) removes the response size cap.
        WebClientBuilder clientBuilder = WebClient.builder(endpoint.uri)
            .addHeader("Authorization", "Bearer " + internalToken)
            .decorator(NetworkObservingClient.decorator())
            .decorator(LoggingClient.newDecorator())
            .decorator(RetryingClient
                .builder(retryRule)
                .maxTotalAttempts(3)
                .responseTimeoutMillisForEachAttempt(0)
                .newDecorator())
            .maxResponseLength(0)
            .responseTimeout(edgeResponseTimeout);


        // The User-Agent header is added only when a version can be read; otherwise Armeria's
        // default stays.
        VersionLoader.readVersion().ifPresent(version -> clientBuilder.addHeader("User-Agent", "develocity-artifact-cache/" + version));

        // A null factory keeps Armeria's default ClientFactory in use.
        ClientFactory factory = createClientFactory(httpMode, allowUntrustedServer);
        if (factory != null) {
            clientBuilder.factory(factory);
        }

        // Returns the factory with the client because a factory built here belongs to this
        // instance and is closed in close().
        return new ClientHandle(clientBuilder.build(), factory);
    }

    private static @Nullable ClientFactory createClientFactory(HttpMode httpMode, boolean allowUntrustedServer) {
        // This switch expression covers every HttpMode, so adding a constant fails compilation
        // until a case is added. HTTP2_PRIOR_KNOWLEDGE sends the HTTP/2 preface without ALPN,
        // while HTTP1_PREFERRED starts with HTTP/1.
        ClientFactoryBuilder builder = switch (httpMode) {
            case HTTP2_PRIOR_KNOWLEDGE -> ClientFactory.builder()
                .useHttp2WithoutAlpn(true)
                .useHttp2Preface(true)
                .preferHttp1(false);
            // For a trusted server this mode needs no custom settings, so null selects the default
            // factory. For an untrusted server a plain builder is made so that tlsNoVerify can be
            // applied below.
            case HTTP1_COMPATIBILITY -> allowUntrustedServer ? ClientFactory.builder() : null;
            case HTTP1_PREFERRED -> ClientFactory.builder()
                .preferHttp1(true)
                .useHttp2WithoutAlpn(false);
        };
        // builder will be null to signal the default client factory should be used
        if (builder == null) {
            return null;
        }

        // Turns off certificate verification for every connection made through this factory,
        // whatever the mode.
        if (allowUntrustedServer) {
            builder.tlsNoVerify();
        }

        return builder.build();
    }

    /**
     * Pairs the built client with the factory that close() must release.
     */
    private record ClientHandle(WebClient client, @Nullable AutoCloseable closeable) {
        public @Nullable AutoCloseable closeable() {
            return closeable;
        }
    }

    /**
     * Returns empty when the header is absent. A value of 1048576 yields
     * StorageSize.ofBytes(1048576). When the header repeats, the last value is used.
     */
    private static Optional<StorageSize> getStorageSizeHeader(AggregatedHttpResponse response, String headerName) {
        return Optional.ofNullable(response.headers().getLastLong(headerName)).map(StorageSize::ofBytes);
    }

    @Override
    public CompletableFuture<CacheFlags> fetchFlags() {
        // Fails fast with the stored terminal error, so no further request reaches an edge that
        // already rejected the token or the version.
        @Nullable Throwable terminalError = this.terminalError.get();
        if (terminalError != null) {
            return Futures.failedFuture(terminalError);
        }

        // The event begins before the request, so its duration spans the whole exchange, retries
        // included.
        var checkInEvent = new CheckInEvent();
        checkInEvent.begin();
        HttpRequest request = HttpRequest
            .builder()
            .method(HttpMethod.GET)
            .path(CHECK_IN_PATH)
            .build();

        return client
            .execute(request, requestOptionsFor(checkInEvent))
            .aggregate()
            .thenApply(response -> {
                // The header check runs before the status check. On first sight of a header value,
                // an incompatible version therefore becomes the terminal error even when the
                // status is 403.
                edgeHeaderChecker.onResponseHeaders(response.headers());
                // On a 403 this throws a TerminalArtifactCacheException and records it for later
                // calls.
                failIfForbidden(response);

                if (response.status().code() == HTTP_OK) {
                    // The 200 body is the entitlement token. readEntitlements turns it into issue
                    // and expiry times plus two feature flags, which are copied into both the
                    // event and the result.
                    EntitlementVerifier.Entitlements entitlements = tokenVerifier.readEntitlements(response.contentUtf8());
                    checkInEvent.jwtIssuedAt = entitlements.issuedAt().toEpochMilli();
                    checkInEvent.jwtExpiresAt = entitlements.expiresAt().toEpochMilli();
                    checkInEvent.artifactCacheEnabled = entitlements.artifactCache();
                    checkInEvent.setupCacheEnabled = entitlements.setupCache();
                    consoleLogger.debugFormat(
                        "Check-in with Edge returned JWT (issuedAt=%s, expiresAt=%s, artifactCache=%s, setupCache=%s)",
                        ISO_INSTANT_FORMATTER.format(entitlements.issuedAt()),
                        ISO_INSTANT_FORMATTER.format(entitlements.expiresAt()),
                        entitlements.artifactCache() ? "enabled" : "disabled",
                        entitlements.setupCache() ? "enabled" : "disabled"
                    );
                    // The result carries the two flags only; the times go to the event and the
                    // debug log.
                    return new CacheFlags(entitlements.artifactCache(), entitlements.setupCache());
                } else {
                    // Any other status fails the future with a non-terminal
                    // ArtifactCacheException, so later calls still reach the server.
                    throw new ArtifactCacheException(
                        "Unexpected response code when checking in with Edge node: %d %s".formatted(response.status().code(), response.headers()));
                }
            })
            .whenComplete((__, ___) -> {
                if (checkInEvent.shouldCommit()) {
                    checkInEvent.commit();
                }
            });
    }

    @Override
    public CompletableFuture<ArtifactSizes> fetchSizes(List<String> keys) {
        @Nullable Throwable terminalError = this.terminalError.get();
        if (terminalError != null) {
            return Futures.failedFuture(terminalError);
        }

        var checkExistenceEvent = new RemoteBatchPresenceCheck();
        // checkedTotal is set before the request so that the missing count can be derived
        // afterwards.
        checkExistenceEvent.checkedTotal = keys.size();
        checkExistenceEvent.begin();
        HttpRequest request = HttpRequest
            .builder()
            .method(HttpMethod.POST)
            .path(CHECK_EXISTENCE_PATH)
            .content(MediaType.JSON_UTF_8, KeySelector.of(keys).toJson())
            .build();
        return client
            .execute(request, requestOptionsFor(checkExistenceEvent))
            .aggregate()
            .thenApply(response -> {
                edgeHeaderChecker.onResponseHeaders(response.headers());
                failIfForbidden(response);
                if (response.status().code() == HTTP_OK) {
                    EntrySizes entrySizesResponse = JsonSupport.fromJson(response.contentUtf8(), EntrySizes.class);
                    // Combines the sizes parsed from the JSON body with the optional
                    // maximum-entry-size header.
                    return new ArtifactSizes(entrySizesResponse.entrySizes(), getStorageSizeHeader(response, MAX_ENTRY_SIZE_HEADER));
                } else {
                    // Marks the event failed before throwing; the whenComplete below also ORs in
                    // the thrown error, so either path leaves failed set.
                    checkExistenceEvent.failed = true;
                    throw new ArtifactCacheException(
                        "Unexpected response code when checking for existing entries: %d %s".formatted(response.status().code(), response.headers()));
                }
            })
            .whenComplete((sizes, throwable) -> {
                if (checkExistenceEvent.shouldCommit()) {
                    // Any exception counts as a failure, including forbidden and version errors
                    // thrown inside thenApply.
                    checkExistenceEvent.failed |= throwable != null;
                    if (sizes != null) {
                        checkExistenceEvent.existing = sizes.getSizes().size();
                        // Assumes each found key appears once in the response. For example, 10
                        // keys with 7 sizes returned give missing 3.
                        checkExistenceEvent.missing = checkExistenceEvent.checkedTotal - checkExistenceEvent.existing;
                    }
                    checkExistenceEvent.commit();
                }
            });
    }

    /**
     * Throws only on a 403. compareAndSet keeps an earlier terminal error if one is stored, but
     * the current future still fails with this new exception.
     */
    private void failIfForbidden(AggregatedHttpResponse response) {
        if (response.status().code() == HTTP_FORBIDDEN) {
            TerminalArtifactCacheException error = new TerminalArtifactCacheException(rejectionMessage(response));
            this.terminalError.compareAndSet(null, error);
            throw error;
        }
    }

    /**
     * The body becomes the message only when the response carries the X-Edge header and the body
     * is non-blank. A 403 without that header, or with an empty body, gives the generic message.
     */
    private static String rejectionMessage(AggregatedHttpResponse response) {
        if (response.headers().get(EdgeHeaderChecker.EDGE_HEADER) == null) {
            return "Authentication token was rejected";
        }
        String body = response.contentUtf8();
        if (body == null || body.isBlank()) {
            return "Authentication token was rejected";
        }
        return body;
    }

    @Override
    public CompletableFuture<Boolean> uploadReference(String key, String manifestJson, StoreOperation.StoreEntry storeObserver) {
        // Encodes the manifest first, so the length sent as Content-Length matches the bytes
        // uploaded.
        byte[] encodedManifest = ManifestCodec.encode(manifestJson);

        return storeStream(
            ElementType.ManifestImageType.getInstance(),
            key,
            StreamMessage.of(HttpData.wrap(encodedManifest)),
            encodedManifest.length,
            storeObserver
        );
    }

    @Override
    public CompletableFuture<Boolean> uploadArtifact(
        ElementType elementType,
        String key,
        Path filePath,
        long len,
        StoreOperation.StoreEntry storeObserver
    ) {
        // The file is streamed from disk, so len must equal its size because it becomes the
        // Content-Length.
        return storeStream(elementType, key, StreamMessage.of(filePath), len, storeObserver);
    }

    private CompletableFuture<Boolean> storeStream(
        ElementType elementType,
        String key,
        StreamMessage<HttpData> data,
        long len,
        StoreOperation.StoreEntry storeObserver
    ) {
        @Nullable Throwable terminalError = this.terminalError.get();
        if (terminalError != null) {
            return Futures.failedFuture(terminalError);
        }

        // Only the manifest image type changes the failure messages below.
        boolean isImage = elementType instanceof ElementType.ManifestImageType;
        HttpRequest request = HttpRequest
            .builder()
            .method(HttpMethod.PUT)
            .path(CACHE_PATH_PREFIX + key)
            .header("Content-Length", String.valueOf(len))
            .header(ENTRY_TYPE_HEADER, elementType.label())
            .content(MediaType.OCTET_STREAM, data)
            .build();

        var uploadEvent = new UploadEvent();
        uploadEvent.begin();
        return client
            .execute(request, requestOptionsFor(uploadEvent))
            .aggregate()
            .whenComplete((response, throwable) -> {
                if (uploadEvent.shouldCommit()) {
                    uploadEvent.cacheKey = key;
                    uploadEvent.entryType = elementType.label();
                    // Records the declared length even when the upload failed.
                    uploadEvent.transferred = len;
                    uploadEvent.failed = throwable != null || response.status().code() != HTTP_OK;
                    uploadEvent.commit();
                }
            })
            .thenApply(response -> {
                // A version error thrown here fails the future before the observer is updated.
                edgeHeaderChecker.onResponseHeaders(response.headers());
                // Only 200 returns true. A 413 or any other status marks the observer failed and
                // then reaches return false, without failing the future. A 403 lands in the
                // default branch here.
                switch (response.status().code()) {
                    case HTTP_OK -> {
                        // Reports the declared length as stored; a 5 MiB file marks 5242880 bytes.
                        storeObserver.markStored(len);
                        return true;
                    }
                    case HTTP_PAYLOAD_TOO_LARGE -> {
                        if (isImage) {
                            // StorageSize.ofBytes(len) formats the declared size into the message.
                            storeObserver.markFailed("Image is too large: " + StorageSize.ofBytes(len));
                        } else {
                            storeObserver.markFailed("Content is too large: " + StorageSize.ofBytes(len));
                        }
                    }
                    default -> {
                        if (isImage) {
                            reportUnexpectedStoreResponse(response, storeObserver);
                        } else {
                            reportUnexpectedStoreResponseBody(response, storeObserver);
                        }
                    }
                }
                return false;
            });
    }

    @Override
    public CompletableFuture<Optional<ArtifactRef>> findMatchingKey(
        List<String> matchingKeys,
        RestoreOperationRecorder.RestoreOperation restoreObserver
    ) {
        // Each key gets a trailing dash before being sent as a prefix. Key app-linux therefore
        // matches stored keys starting with app-linux- but not app-linuxx-1.
        HttpRequest request = HttpRequest
            .builder()
            .method(HttpMethod.POST)
            .path(LOOKUP_LATEST_PATH)
            .content(MediaType.JSON_UTF_8, PrefixSelector.create(matchingKeys.stream().map(key -> key + "-")
                .toList()).toJson())
            .build();

        // The comma-joined keys label the event and the forbidden message; [a, b] becomes a,b.
        String requestedKeys = String.join(",", matchingKeys);
        var batchManifestDownload = new BatchManifestDownload();
        batchManifestDownload.begin();
        return client
            .execute(request, requestOptionsFor(batchManifestDownload))
            .aggregate()
            .whenComplete((response, ex) -> {
                if (batchManifestDownload.shouldCommit()) {
                    batchManifestDownload.lookupKeys = requestedKeys;
                    if (response != null) {
                        Optional.ofNullable(response.headers().get(MATCHED_IMAGE_KEY_HEADER)).ifPresent(foundKey -> {
                            batchManifestDownload.foundKey = foundKey;
                        });
                        batchManifestDownload.transferred = response.content().length();
                        batchManifestDownload.failed = response.status().code() != HTTP_OK;
                    } else {
                        batchManifestDownload.failed = true;
                    }

                    batchManifestDownload.commit();
                }
            })
            // Continue on the common fork join pool instead of the event loop thread
            .thenApplyAsync(response -> {
                // A version error thrown here fails the returned future.
                edgeHeaderChecker.onResponseHeaders(response.headers());
                return switch (response.status().code()) {
                    case HTTP_OK -> {
                        // try-with-resources closes the HttpData once its bytes have been decoded.
                        try (HttpData content = response.content()) {
                            // The restored byte count is the encoded body length, not the length
                            // of the decoded JSON.
                            restoreObserver.markRestored(content.length());
                            String imageName = Optional.ofNullable(response.headers().get(MATCHED_IMAGE_KEY_HEADER)).orElse("unknown-name");
                            String manifestJson = ManifestCodec.decode(content.array());
                            yield Optional.of(new ArtifactRef(imageName, manifestJson));
                        }
                    }
                    // A 404 means no stored key matched any of the prefixes.
                    case HTTP_NOT_FOUND -> {
                        restoreObserver.markNotFound();
                        yield Optional.empty();
                    }
                    // Marks the observer first because failIfForbidden always throws on a 403. The
                    // returned future then fails with that exception and the yield after it is not
                    // reached.
                    case HTTP_FORBIDDEN -> {
                        restoreObserver.markFailed("Unauthorized access to remote cache. Could not restore image: " + requestedKeys);
                        failIfForbidden(response);
                        yield Optional.empty();
                    }
                    default -> {
                        reportUnexpectedRestoreResponse(response, restoreObserver);
                        yield Optional.empty();
                    }
                };
            });
    }

    @Override
    public CompletableFuture<Boolean> downloadArtifact(
        String key,
        Path destination,
        RestoreOperationRecorder.RestoreOperation restoreObserver,
        String imageRelativeFilePath,
        Executor extractionExecutor
    ) {
        HttpRequest request = HttpRequest
            .builder()
            .method(HttpMethod.GET)
            .path(CACHE_PATH_PREFIX + key)
            .build();

        var downloadEvent = new DownloadEvent();
        downloadEvent.begin();
        // split() separates the header future from the body stream, so the archive is read as a
        // stream instead of being aggregated in memory.
        SplitHttpResponse response = client
            .execute(request, requestOptionsFor(downloadEvent))
            .split();
        return response
            .headers()
            .whenComplete((responseHeaders, throwable) -> {
                if (downloadEvent.shouldCommit()) {
                    downloadEvent.cacheKey = key;
                    downloadEvent.failed = throwable != null || responseHeaders.status().code() != HTTP_OK;
                }
            })
            .thenCompose(responseHeaders -> {
                edgeHeaderChecker.onResponseHeaders(responseHeaders);
                return switch (responseHeaders.status().code()) {
                    // Extraction reads the body through a blocking InputStream, so it runs on
                    // extractionExecutor rather than on the thread that completes the header
                    // future.
                    case HTTP_OK -> CompletableFuture.supplyAsync(
                        () -> extractArchive(response.body(), destination, restoreObserver, downloadEvent, imageRelativeFilePath),
                        extractionExecutor
                    );
                    // A 404 reports not-found and yields false without failing the future.
                    case HTTP_NOT_FOUND -> {
                        restoreObserver.markNotFound();
                        yield CompletableFuture.completedFuture(false);
                    }
                    default -> {
                        reportUnexpectedHeaders(responseHeaders, restoreObserver);
                        yield CompletableFuture.completedFuture(false);
                    }
                };
            })
            .whenComplete((result, throwable) -> {
                if (downloadEvent.shouldCommit()) {
                    if (throwable != null) {
                        downloadEvent.failed = true;
                    }
                    downloadEvent.commit();
                }
            });
    }

    /**
     * Counts the bytes the extractor reads from the response body through the counting stream.
     * When an IOException occurs, neither the observer nor the event is marked, and the
     * UncheckedIOException fails the future.
     */
    private static boolean extractArchive(
        ByteStreamMessage byteStreamMessage,
        Path destination,
        RestoreOperationRecorder.RestoreOperation restoreObserver,
        DownloadEvent downloadEvent,
        String imageRelativeFilePath
    ) {
        // Extract the bytes produced by armeria byteStreamMessage
        ArchiveExtractor.CountingInputStream inputStream = new ArchiveExtractor.CountingInputStream(byteStreamMessage.toInputStream());
        try (inputStream) {
            ArchiveExtractor.extract(inputStream, destination, imageRelativeFilePath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // Read after the try has closed the stream; the counter still holds the total read during
        // extraction.
        long extracted = inputStream.bytesRead();
        restoreObserver.markRestored(extracted);
        downloadEvent.transferred = extracted;

        return true;
    }

    @Override
    public Path resolveCachePath(Path projectRootDir, String prefixedKey) {
        // The prefixed key becomes a file name under the store directory, which is created if it
        // is missing.
        return storeDirectory(projectRootDir).resolve(prefixedKey);
    }

    @Override
    public Path resolveTempPath(Path projectRootDir, String imageRelativeFilePath) {
        // Temp paths and the base file both live in the restore directory, which is created on
        // demand.
        return restoreDirectory(projectRootDir).resolve(imageRelativeFilePath);
    }

    @Override
    public Path resolveBaseDir(Path projectRootDir) {
        // Returns a fixed file path inside the restore directory rather than a directory.
        return restoreDirectory(projectRootDir).resolve("artifact-cache-image.bin");
    }

    private static void reportUnexpectedStoreResponse(
        AggregatedHttpResponse response,
        StoreOperation.StoreEntry storeOperation
    ) {
        // The message includes the status code and every response header.
        storeOperation.markFailed("Unexpected response code: %d, (%s)".formatted(response.status().code(), response.headers()));
    }

    private static void reportUnexpectedStoreResponseBody(
        AggregatedHttpResponse response,
        StoreOperation.StoreEntry storeOperation
    ) {
        storeOperation.markFailed("Unexpected response code: %d, (%s)".formatted(response.status().code(), response.headers()));
    }

    private static void reportUnexpectedRestoreResponse(
        AggregatedHttpResponse response,
        RestoreOperationRecorder.RestoreOperation restoreOperation
    ) {
        ResponseHeaders headers = response.headers();
        // The status comes from the aggregated response's headers.
        restoreOperation.markFailed("Unexpected response code: %d, (%s)".formatted(headers.status().code(), headers));
    }

    /**
     * Headers-only variant for the streaming download path, where no aggregated response exists.
     */
    private static void reportUnexpectedHeaders(
        ResponseHeaders responseHeaders,
        RestoreOperationRecorder.RestoreOperation restoreOperation
    ) {

        restoreOperation.markFailed("Unexpected response code: %d, (%s)".formatted(responseHeaders.status().code(), responseHeaders));
    }

    @Override
    public void close() {
        // Closes only a factory built by createClientFactory; the default factory is left alone.
        // AutoCloseable.close declares a checked exception, so the call goes through
        // ArtifactCacheException.runUnchecked.
        if (clientCloseable != null) {
            ArtifactCacheException.runUnchecked(clientCloseable::close);
        }
    }

    private static RequestOptions requestOptionsFor(NetworkObserver event) {
        // Attaches the event as a network observer only when the event would be committed;
        // otherwise the request gets plain default options.
        if (event.shouldCommit()) {
            return NetworkObservingClient.withNetworkObserver(RequestOptions.builder(), event).build();
        } else {
            return RequestOptions.of();
        }
    }

    private static Path storeDirectory(Path projectRootDir) {
        return resolveCacheDirectory(projectRootDir, "store");
    }

    private static Path restoreDirectory(Path projectRootDir) {
        return resolveCacheDirectory(projectRootDir, "restore");
    }

    private static Path resolveCacheDirectory(Path projectRootDir, String name) {
        // Every call runs Files.createDirectories on .develocity/artifact-cache/<name> under the
        // project root, which changes nothing when the directory already exists. Resolving any
        // path therefore touches the disk, and an IOException goes through
        // Exceptions.runUnchecked.
        return Consumers.tap(projectRootDir.resolve(".develocity/artifact-cache").resolve(name), dir ->
            Exceptions.runUnchecked(() -> {
                Files.createDirectories(dir);
            })
        );
    }

    /**
     * Checks the X-Edge header on each response it receives. It warns once when the header is
     * missing, logs each distinct value once, and fails terminally when the last listed version is
     * unreadable or below MIN_EDGE_VERSION. It uses atomic and copy-on-write state because
     * responses complete on event-loop and pool threads.
     */
    static class EdgeHeaderChecker {

        static final MajorMinorVersion MIN_EDGE_VERSION = KnownVersions.V2_0_ALIAS_D;
        public static final String EDGE_HEADER = "X-Edge";

        /**
         * Limits the missing-header warning to a single one per client.
         */
        private final AtomicBoolean missingHeaderWarned = new AtomicBoolean(false);
        /**
         * Holds header values already checked. A value is logged and version-checked only the
         * first time it appears, so a rejected value throws once and later responses with it pass
         * through, leaving terminalError to stop the gated calls.
         */
        private final Set<String> seenEdgeHeaders = new CopyOnWriteArraySet<>();
        private final ConsoleLogger consoleLogger;
        private final AtomicReference<Throwable> terminalError;

        EdgeHeaderChecker(ConsoleLogger consoleLogger, AtomicReference<Throwable> terminalError) {
            this.consoleLogger = consoleLogger;
            this.terminalError = terminalError;
        }

        void onResponseHeaders(ResponseHeaders headers) {
            String edgeHeader = headers.get(EDGE_HEADER);
            if (edgeHeader == null) {
                // compareAndSet lets exactly one caller print the warning, even under concurrency.
                // A missing header never fails the request.
                if (!missingHeaderWarned.compareAndSet(false, true)) {
                    return;
                }

                consoleLogger.warnFormat("Edge did not return the expected %s header", EDGE_HEADER);
            } else {
                // add returns false for a value already seen, so a repeat skips both the log line
                // and the version check.
                if (!seenEdgeHeaders.add(edgeHeader)) {
                    return;
                }

                consoleLogger.printFormat("Edge returns expected %s header: %s", EDGE_HEADER, edgeHeader);
                checkEdgeVersion(edgeHeader);
            }
        }

        /**
         * For example, a header "x, y" splits into "x" and " y", and the trimmed "y" is parsed.
         */
        private void checkEdgeVersion(String edgeHeader) {
            // The version is taken from the last comma-separated entry of the header
            String[] parts = edgeHeader.split(",");
            String lastKnownVersion = parts.length < 1 ? "" : parts[parts.length - 1].trim();
            MajorMinorVersion edgeVersion = MajorMinorVersion.parse(lastKnownVersion);

            // An unparseable entry throws here, before the minimum-version comparison runs.
            if (edgeVersion.isUnknown()) {
                failTerminally("Could not determine Edge node version from %s header: %s".formatted(EDGE_HEADER, edgeHeader));
            }

            // A version below MIN_EDGE_VERSION fails terminally with an upgrade message naming
            // both versions.
            if (!edgeVersion.isAtLeast(MIN_EDGE_VERSION)) {
                failTerminally(
                    "Incompatible Edge node version: Edge node version %s is not compatible with this CLI. Minimum required Edge version: %s. Please upgrade the Edge node."
                        .formatted(lastKnownVersion, MIN_EDGE_VERSION.asString()));
            }
        }

        /**
         * Records the error for later calls only if none is stored yet, then throws so that the
         * current response callback fails its future.
         */
        private void failTerminally(String message) {
            TerminalArtifactCacheException error = new TerminalArtifactCacheException(message);
            terminalError.compareAndSet(null, error);
            throw error;
        }
    }
}
