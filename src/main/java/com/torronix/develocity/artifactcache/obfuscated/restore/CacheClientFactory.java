/*
 * Drives store and restore of cache images against an ArtifactCache back end, running key hashing,
 * downloads and uploads on one worker pool sized by the options. checkIn must run before store,
 * because store filters its elements by the features checkIn saves. Restore finds an image by
 * lookup names, starts every needed download, then merges the results one at a time in start order
 * and writes a base image to each tool root. Store hashes each element, uploads only keys the back
 * end lacks and publishes a manifest under lookupName-hash. The base image written by restore is
 * what the next store reads to carry group history forward.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.torronix.develocity.artifactcache.cli.exception.CommandException;
import com.torronix.develocity.artifactcache.cli.exception.TerminalArtifactCacheException;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.async.DaemonExecutors;
import com.torronix.develocity.artifactcache.obfuscated.async.Futures;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheClientOptions;
import com.torronix.develocity.artifactcache.obfuscated.compression.ZstdStreams;
import com.torronix.develocity.artifactcache.obfuscated.connection2.ConnectedEdge;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootList;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentWalker;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementKind;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType.ToolRootType;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType.WorkspaceRootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;
import com.torronix.develocity.artifactcache.obfuscated.events.BatchCacheKeyCalculation;
import com.torronix.develocity.artifactcache.obfuscated.events.CompressionEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.ContentTypeRefresh;
import com.torronix.develocity.artifactcache.obfuscated.files.FileDeletion;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.CacheEntry;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.ContentEntryMetadata;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.ContentGroup;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.DynamicRoot;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.ManifestHeader;
import com.torronix.develocity.artifactcache.obfuscated.manifest.ManifestParser;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperationRecorder;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperationRecorder.RestoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.stats.StoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.stats.StoreOperation.StoreEntry;
import com.torronix.enterprise.java.storage.StorageSize;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Store and restore against one back end: the Edge or a local cache directory. check-in decides
 * which caches may be used.
 */
public final class CacheClientFactory {

    /**
     * Reason given to every nested type when the policy asks for a full refresh; it then shows up
     * in the summary's refresh reason.
     */
    private static final String FULL_REFRESH_REASON = "Cache explicitly requested to be refreshed";

    private final ArtifactCache cache;
    private final CacheClientOptions options;
    private final ConsoleLogger logger;
    private final Clock clock;
    private final ExecutorService executor;
    /**
     * Null until checkIn runs; store filters its walkers with it, so checkIn has to be called
     * first, while restore takes its features as an argument instead.
     */
    private @Nullable ContentFlags features;

    private CacheClientFactory(ArtifactCache cache, CacheClientOptions options, ConsoleLogger logger, Clock clock) {
        this.cache = cache;
        this.options = options;
        this.logger = logger;
        this.clock = clock;
        // One pool of resolvedConcurrency workers is shared by key hashing, uploads and downloads,
        // so all of these compete for the same threads.
        this.executor = DaemonExecutors.fixedThreadPool(options.resolvedConcurrency(), "artifact-cache-worker-%d");
    }

    /**
     * Back end that keeps images in a directory on the local file system.
     */
    public static CacheClientFactory create(Path localCacheDirectory, CacheClientOptions options, ConsoleLogger logger, Clock clock) {
        return new CacheClientFactory(new FileSystemCacheStore(localCacheDirectory), options, logger, clock);
    }

    /**
     * Builds an ArtifactCacheClient for the given Edge with the access key, the HTTP mode and
     * response timeout from the options, and allowUntrustedServer passed through unchanged.
     */
    public static CacheClientFactory create(ConnectedEdge edge, String accessKey, CacheClientOptions options, EntitlementVerifier verifier,
                                            ConsoleLogger logger, Clock clock, boolean allowUntrustedServer) {
        return new CacheClientFactory(
            new ArtifactCacheClient(edge, accessKey, options.httpMode(), options.edgeResponseTimeout, verifier, logger, allowUntrustedServer),
            options, logger, clock);
    }

    /**
     * Also passed to the sign-in error in checkIn, so the failure can name the location.
     */
    public Optional<ConnectedEdge> edgeLocation() {
        return cache.findCacheConfig();
    }

    /**
     * Cuts the requested features to the caches the back end grants; store uses the result.
     */
    public ContentFlags checkIn(ContentFlags requested) {
        ArtifactCache.CacheFlags flags;
        try {
            // join reports a failed fetch as a RuntimeException, so any back end failure here
            // becomes a sign-in error.
            flags = cache.fetchFlags().join();
        } catch (RuntimeException e) {
            throw CommandException.edgeSignInFailed(edgeLocation(), e);
        }
        // A disabled back end stops the command with a missing-license error before any feature is
        // saved.
        if (flags.isDisabled()) {
            throw CommandException.licenseMissing();
        }
        // The flags are (artifact cache, setup cache) entitlements.
        features = new ContentFlags(requested.artifactCacheEnabled() && flags.isEnabled(), requested.setupCacheEnabled() && flags.isReadOnly(),
            requested.fileJournalEnabled(), requested.includeSnapshotDependencies());
        // Each cache stays on only when both requested and granted: requesting artifact and setup
        // caches with only the first granted gives (true, false). The journal and snapshot
        // settings pass through as requested, and the result is kept for store.
        return features;
    }

    /**
     * The hit's image name is the lookup name, the part of the image key before its first '-'.
     */
    public Optional<CacheHit> findImage(List<String> lookupNames, RestoreOperationRecorder recorder) {
        // One recorder entry, named by the joined lookup names such as "main,develop", tracks the
        // lookup itself.
        RestoreOperation op = recorder.startEntry(String.join(",", lookupNames));
        op.start();
        try {
            Optional<ArtifactCache.ArtifactRef> ref = await(cache.findMatchingKey(lookupNames, op));
            if (ref.isEmpty()) {
                return Optional.empty();
            }
            String key = ref.get().key();
            // store publishes images as lookupName-hash, so the text before the first '-' recovers
            // the name: "main-3fa9" gives "main", and a key without '-' is used whole.
            String lookupName = key.contains("-") ? key.substring(0, key.indexOf('-')) : key;
            return Optional.of(new CacheHit(lookupName, new ManifestParser(logger).parse(ref.get().manifestJson())));
        } catch (Exception e) {
            // A terminal back end error ends the command; any other failure, timeouts included, is
            // recorded on the lookup entry and treated as a miss.
            abortIfTerminal(e);
            op.markFailed("Failed to read image for " + String.join(",", lookupNames) + ": " + ErrorMessages.describe(e), e);
            return Optional.empty();
        }
    }

    public CacheRestoreResult restore(List<String> lookupNames, ContentMergerRegistry targets, EvictionPolicy refreshPolicy, ContentFlags features) {
        RestoreOperationRecorder recorder = new RestoreOperationRecorder(logger);
        Optional<CacheHit> hit = findImage(lookupNames, recorder);
        if (hit.isEmpty()) {
            // A miss or failed lookup still yields a summary, with no image name and no refresh
            // reason.
            return recorder.summarize(null, null);
        }
        CacheManifest manifest = hit.get().manifest();
        // Refreshed types are neither downloaded nor kept in the base image, so the next store
        // starts their history anew.
        Map<ElementType, String> refreshed = refreshedTypes(manifest, refreshPolicy);

        List<PendingRestore> pending = new ArrayList<>();
        // Tool roots need a matching merger from targets, and a root type without one is warned
        // about and its content skipped; dynamic workspace roots get a new merger at the path
        // recorded in the manifest.
        manifest.cacheEntries().forEach((rootType, groups) -> targets.findMerger(rootType).ifPresentOrElse(
            merger -> startRestore(merger, groups, refreshed.keySet(), features, recorder, pending),
            () -> logger.warnFormat("Missing restore target of type %s for image %s", rootType.getDisplayName(), hit.get().imageName())));
        manifest.dynamicContentRoots().values().forEach(roots -> roots.forEach(root -> startRestore(
            new ContentMerger(RootLocation.ofWorkspace(Path.of(root.root())), logger), root.cacheEntries(), refreshed.keySet(), features, recorder, pending)));

        // All downloads were started above and run concurrently; here they are awaited and merged
        // one at a time in start order, so merges never overlap.
        for (PendingRestore p : pending) {
            try {
                // A download that completes with false is not merged.
                if (await(p.download())) {
                    p.merger().merge(p.tmp(), p.entry().path());
                    // Maven repository and Sonar roots get extra processing of the merged path
                    // after the merge.
                    Path restored = p.merger().getContentRoot().getPath().resolve(p.entry().path());
                    if (p.merger().getContentRoot().getType() == ToolRootType.MAVEN_REPOSITORY) {
                        new SnapshotMetadataCopier().accept(restored);
                    } else if (p.merger().getContentRoot().getType() == ToolRootType.SONAR) {
                        new SonarArchiveExtractor().accept(restored);
                    }
                }
            } catch (Exception e) {
                // Only a terminal error stops the loop; any other failure is recorded on that
                // entry and the remaining entries are still merged.
                abortIfTerminal(e);
                p.op().markFailed("Failed to restore " + p.entry().path() + ": " + ErrorMessages.describe(e), e);
            } finally {
                // The temporary download is removed whether the download and merge succeeded,
                // failed or timed out.
                deleteQuietly(p.tmp());
            }
        }
        // Runs after every merge, even when some entries failed.
        writeBaseImages(manifest, refreshed.keySet(), targets);
        // Reasons are joined in the TreeMap's comparator order as "label: reason; label: reason";
        // null when nothing was refreshed.
        String refreshReason = refreshed.isEmpty() ? null : refreshed.entrySet().stream()
            .map(e -> e.getKey().label() + ": " + e.getValue()).collect(Collectors.joining("; "));
        return recorder.summarize(hit.get().imageName(), refreshReason);
    }

    /**
     * Only nested types under home roots are refreshed; a refreshed type takes its children along.
     */
    private static Map<ElementType, String> refreshedTypes(CacheManifest manifest, EvictionPolicy refreshPolicy) {
        Map<ElementType, String> refreshed = new TreeMap<>(ElementType.comparator());
        manifest.cacheEntries().values().forEach(groups -> groups.forEach((type, group) -> {
            // Non-nested types never get a reason; a nested type gets the fixed reason on a full
            // refresh, otherwise whatever the policy's check returns for its metadata.
            Optional<String> reason = !type.isNested() ? Optional.empty()
                : refreshPolicy.requiresFullRefresh() ? Optional.of(FULL_REFRESH_REASON) : refreshPolicy.check(group.metadata());
            reason.ifPresent(r -> {
                refreshed.put(type, r);
                // Children take the parent's reason unless a reason is already recorded for them.
                type.children().forEach(child -> refreshed.putIfAbsent(child, r));
                // One event per refreshed group records its history and why it was dropped.
                ContentTypeRefresh event = new ContentTypeRefresh();
                if (event.shouldCommit()) {
                    event.contentName = type.label();
                    event.inceptionDate = group.metadata().inceptionDate().toEpochMilli();
                    event.inceptionSize = group.metadata().inceptionSize();
                    event.currentSize = group.metadata().currentSize();
                    event.generation = group.metadata().generation();
                    event.reason = r;
                    event.commit();
                }
            });
        }));
        return refreshed;
    }

    private void startRestore(ContentMerger merger, Map<? extends ElementType, ContentGroup> groups, Set<ElementType> refreshed,
                              ContentFlags features, RestoreOperationRecorder recorder, List<PendingRestore> pending) {
        RootLocation root = merger.getContentRoot();
        groups.forEach((type, group) -> {
            // Refreshed and disabled types are skipped before any recorder entry is created for
            // them.
            if (refreshed.contains(type) || !isEnabled(features, type)) {
                return;
            }
            for (CacheEntry entry : group.entries()) {
                RestoreOperation op = recorder.startEntry(type, entry.key(), Path.of(entry.path()), root.getType());
                // Content already present at the path is not overwritten; only missing paths are
                // downloaded.
                if (!merger.isMissing(entry.path())) {
                    op.markSkipped();
                    continue;
                }
                op.start();
                try {
                    // Appending the pending count keeps temporary names distinct when a key
                    // repeats, e.g. key k queued when 0 and 3 downloads are pending gives k-0 and
                    // k-3.
                    Path tmp = cache.resolveTempPath(root.getPath(), entry.key() + "-" + pending.size());
                    // The download starts on the worker pool now and is awaited later in restore.
                    pending.add(new PendingRestore(op, merger, entry, tmp, cache.downloadArtifact(entry.key(), tmp, op, entry.path(), executor)));
                } catch (RuntimeException e) {
                    // A failure to start the download is recorded on this entry only, and the
                    // other entries go on.
                    op.markFailed("Failed to restore " + entry.path() + ": " + ErrorMessages.describe(e), e);
                }
            }
        });
    }

    /**
     * The next store on this machine carries inception dates and generations on from this image,
     * and starts the refreshed groups afresh.
     */
    private void writeBaseImages(CacheManifest manifest, Set<ElementType> refreshed, ContentMergerRegistry targets) {
        // Keeps the restored groups of each tool root type minus the refreshed types.
        Map<ToolRootType, Map<ElementType.ContentElementType, ContentGroup>> kept = new EnumMap<>(ToolRootType.class);
        manifest.cacheEntries().forEach((rootType, groups) -> {
            Map<ElementType.ContentElementType, ContentGroup> groupsKept = CacheManifest.createContentTypeMap();
            groupsKept.putAll(groups);
            groupsKept.keySet().removeAll(refreshed);
            kept.put(rootType, groupsKept);
        });
        // Version, header, dynamic roots and hash are copied as restored; only the tool root
        // groups shrink.
        String json = JsonSupport.toJson(new CacheManifest(manifest.version(), manifest.metadata(), kept, manifest.dynamicContentRoots(), manifest.hash()));
        // The same JSON goes to every tool root that can store a manifest and has a merger in
        // targets; a failed write is only warned about and does not affect the restore result.
        manifest.cacheEntries().keySet().stream().filter(ToolRootType::getCanStoreManifest).map(targets::findMerger).flatMap(Optional::stream)
            .forEach(merger -> {
                try {
                    Files.write(cache.resolveBaseDir(merger.getContentRoot().getPath()), ManifestCodec.encode(json));
                } catch (IOException | RuntimeException e) {
                    logger.warnFormat("Could not write the base image for %s: %s", merger.getContentRoot().getPath(), ErrorMessages.describe(e));
                }
            });
    }

    public CacheStoreResult store(String lookupName, ContentRootList content) {
        StoreOperation op = new StoreOperation(logger);
        // distinct drops repeated walkers, and walkers of kinds not enabled by the checked-in
        // features are left out of keys, uploads and manifest.
        List<ContentWalker> walkers = content.roots().stream().distinct().filter(w -> isEnabled(features, w.elementType())).toList();
        // keys is index-aligned with walkers; buildManifest relies on keys.get(i) belonging to
        // walkers.get(i).
        List<String> keys = calculateKeys(walkers);
        // One size lookup covers all keys, tells which elements already exist and supplies the
        // limit that uploads are checked against.
        ArtifactCache.ArtifactSizes sizes = fetchSizes(keys);

        // Elements sharing a key share one entry and one upload.
        Map<String, CompletableFuture<Long>> uploads = new LinkedHashMap<>();
        Map<String, StoreEntry> entries = new HashMap<>();
        for (int i = 0; i < walkers.size(); i++) {
            ContentWalker walker = walkers.get(i);
            String key = keys.get(i);
            // A later walker with the same key gets no entry of its own but still appears in the
            // manifest through the shared result.
            if (uploads.containsKey(key)) {
                continue;
            }
            StoreEntry entry = op.newEntry(walker.elementType(), key, walker.relativePath(), walker.contentRoot().getType());
            entries.put(key, entry);
            entry.start();
            Long existing = sizes.getSizes().get(key);
            // Existing content is recorded with its stored size and not uploaded again.
            if (existing != null) {
                entry.markExisting(existing);
                uploads.put(key, CompletableFuture.completedFuture(existing));
            } else {
                // The ArtifactSizes value also serves as the size limit for the upload.
                uploads.put(key, Futures.supplyAsync(executor, () -> upload(walker, key, entry, sizes)));
            }
        }
        Map<String, Optional<Long>> stored = new HashMap<>();
        // Results are awaited in insertion order; a failure or timeout marks that key's entry
        // failed and leaves it out of the manifest, while a terminal back end error aborts the
        // store.
        uploads.forEach((key, upload) -> {
            try {
                stored.put(key, Optional.ofNullable(await(upload)));
            } catch (Exception e) {
                abortIfTerminal(e);
                entries.get(key).markFailedWithError("Failed to store " + key + ": " + ErrorMessages.describe(e), e);
                stored.put(key, Optional.empty());
            }
        });

        CacheManifest manifest = buildManifest(walkers, keys, stored);
        // The image is published under lookupName-hash, and findImage later takes the text before
        // the first '-' as the name.
        String imageKey = lookupName + "-" + manifest.hash();
        StoreEntry imageEntry = op.newEntry(imageKey);
        imageEntry.start();
        try {
            // A failed image upload leaves the element uploads in place but records the image
            // entry as failed.
            await(cache.uploadReference(imageKey, JsonSupport.toJson(manifest), imageEntry));
        } catch (Exception e) {
            abortIfTerminal(e);
            imageEntry.markFailedWithError("Failed to store image " + imageKey + ": " + ErrorMessages.describe(e), e);
        }
        return op.summarize();
    }

    /**
     * The key is a digest over each walked path, relative to the root, and each file's bytes.
     */
    private List<String> calculateKeys(List<ContentWalker> walkers) {
        BatchCacheKeyCalculation event = new BatchCacheKeyCalculation();
        event.begin();
        // Each walker is hashed on its own worker; the order of walker.collect() feeds the digest,
        // so the same files in another order give another key.
        List<CompletableFuture<String>> keys = walkers.stream().map(walker -> Futures.supplyAsync(executor, () -> {
            MessageDigest digest = DigestUtils.getSha256Digest();
            Path root = walker.contentRoot().getPath();
            for (Path path : walker.collect()) {
                // Each path adds its root-relative name with '/' separators and a newline, so
                // directories and empty files affect the key and the platform separator does not.
                DigestUtils.updateDigest(digest, PathSeparators.toUnixSeparators(root.relativize(path)) + "\n");
                // Only regular files add their content bytes; directories add only their name.
                if (Files.isRegularFile(path)) {
                    DigestUtils.updateDigest(digest, path);
                }
            }
            return KeyEncoder.encode(digest.digest());
        })).toList();
        List<String> result = new ArrayList<>();
        for (CompletableFuture<String> key : keys) {
            try {
                result.add(await(key));
            } catch (Exception e) {
                // Any failed or timed-out key stops the whole command; no element is skipped
                // instead.
                throw new CommandException("Could not calculate the cache keys", ErrorMessages.describe(e), e);
            }
        }
        if (event.shouldCommit()) {
            event.keyCount = result.size();
            event.commit();
        }
        return result;
    }

    private ArtifactCache.ArtifactSizes fetchSizes(List<String> keys) {
        List<String> distinct = keys.stream().distinct().toList();
        Map<String, Long> sizes = new HashMap<>();
        Optional<StorageSize> maxSize = Optional.empty();
        // Keys are checked in batches of maxKeysPerBatchCheck: 250 distinct keys with a batch of
        // 100 go as [0,100), [100,200) and [200,250). With no keys nothing is requested and the
        // result is empty.
        for (int i = 0; i < distinct.size(); i += options.maxKeysPerBatchCheck) {
            try {
                ArtifactCache.ArtifactSizes batch = await(cache.fetchSizes(distinct.subList(i, Math.min(distinct.size(), i + options.maxKeysPerBatchCheck))));
                sizes.putAll(batch.sizes());
                // The size limit kept is the one from the last batch.
                maxSize = batch.maxSize();
            } catch (Exception e) {
                abortIfTerminal(e);
                // Without the sizes the store cannot tell what exists, so any failure here ends
                // the command.
                throw new CommandException("Could not check the cache for existing content", ErrorMessages.describe(e), e);
            }
        }
        return new ArtifactCache.ArtifactSizes(sizes, maxSize);
    }

    /**
     * Returns the archive size once stored, or null when the entry was marked failed.
     */
    private @Nullable Long upload(ContentWalker walker, String key, StoreEntry entry, ArtifactCache.SizeLimit limit) throws Exception {
        Path archive = cache.resolveCachePath(walker.contentRoot().getPath(), key);
        try {
            long length = writeArchive(walker, archive);
            // The limit is checked after the archive is written, since its compressed length is
            // only known then.
            if (!limit.isWithinLimit(length)) {
                entry.markFailed("Content is too large: " + StorageSize.ofBytes(length));
                return null;
            }
            // An upload that completes with false also yields null, so the key is left out of the
            // manifest.
            return await(cache.uploadArtifact(walker.elementType(), key, archive, length, entry)) ? length : null;
        } finally {
            // The local archive is removed in every case, including too-large and failed uploads.
            Files.deleteIfExists(archive);
        }
    }

    /**
     * Writes the walked paths, relative to the content root, as a tar inside zstd.
     */
    private static long writeArchive(ContentWalker walker, Path archive) throws IOException {
        CompressionEvent event = new CompressionEvent();
        event.begin();
        Path root = walker.contentRoot().getPath();
        Files.createDirectories(archive.getParent());
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(ZstdStreams.wrapOutput(Files.newOutputStream(archive)))) {
            // The POSIX modes write PAX headers, so paths over 100 characters and values beyond
            // the classic tar header limits are stored instead of failing.
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            for (Path path : walker.collect()) {
                TarArchiveEntry entry = new TarArchiveEntry(path, PathSeparators.toUnixSeparators(root.relativize(path)));
                // Executable files get the execute bit for owner, group and others: 0644 becomes
                // 0755.
                if (Files.isExecutable(path) && entry.isFile()) {
                    entry.setMode(entry.getMode() | 0111);
                }
                tar.putArchiveEntry(entry);
                // Only file entries carry data; directories are written as headers only.
                if (entry.isFile()) {
                    event.uncompressedSize += Files.copy(path, tar);
                    event.fileCount++;
                }
                tar.closeArchiveEntry();
            }
        } catch (IOException | RuntimeException e) {
            event.failed = true;
            throw e;
        } finally {
            if (event.shouldCommit()) {
                // Compressed size comes from the archive file, or 0 if it was never created, and
                // is recorded on failure too.
                event.compressedSize = Files.exists(archive) ? Files.size(archive) : 0;
                event.relativePath = walker.relativePath().toString();
                event.commit();
            }
        }
        // Read after the stream is closed, so the size includes everything the compressor wrote on
        // close.
        return Files.size(archive);
    }

    /**
     * Groups the stored and existing elements per root and type; group history comes from the base
     * image of the last restore.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private CacheManifest buildManifest(List<ContentWalker> walkers, List<String> keys, Map<String, Optional<Long>> stored) {
        Instant now = clock.instant();
        // History comes from the first content root, in walker order, that can store a manifest
        // and holds a readable base image; unreadable ones are skipped.
        Optional<CacheManifest> base = walkers.stream().map(ContentWalker::contentRoot).distinct()
            .filter(root -> root.getType().getCanStoreManifest())
            .map(root -> cache.resolveBaseDir(root.getPath())).filter(Files::isRegularFile)
            .flatMap(this::readImage).findFirst();

        Map<RootLocation, Map<ElementType, List<CacheEntry>>> entries = new LinkedHashMap<>();
        Map<RootLocation, Map<ElementType, Long>> groupSizes = new HashMap<>();
        for (int i = 0; i < walkers.size(); i++) {
            ContentWalker walker = walkers.get(i);
            // Walkers whose key failed have an empty result and are left out; walkers sharing a
            // stored key all appear.
            Optional<Long> size = stored.get(keys.get(i));
            if (size.isPresent()) {
                entries.computeIfAbsent(walker.contentRoot(), r -> new LinkedHashMap<>()).computeIfAbsent(walker.elementType(), t -> new ArrayList<>())
                    .add(new CacheEntry(keys.get(i), PathSeparators.toUnixSeparators(walker.relativePath())));
                // A group's size is the sum of the archive sizes of its stored elements.
                groupSizes.computeIfAbsent(walker.contentRoot(), r -> new HashMap<>()).merge(walker.elementType(), size.get(), Long::sum);
            }
        }

        Map<ToolRootType, Map<ElementType.ContentElementType, ContentGroup>> cacheEntries = new EnumMap<>(ToolRootType.class);
        Map<WorkspaceRootType, List<DynamicRoot>> dynamicRoots = new EnumMap<>(WorkspaceRootType.class);
        entries.forEach((root, byType) -> {
            Map<ElementType, ContentGroup> groups = CacheManifest.createContentTypeMap();
            byType.forEach((type, list) -> {
                long size = groupSizes.get(root).get(type);
                // With a base group, its inception date is kept, inception size is replaced by the
                // current size only when it is -1, and generation rises by one: generation 3,
                // inception size -1 and size 800 give inception size 800 and generation 4. Without
                // one the group starts now with both sizes equal to the current size and
                // generation 1.
                groups.put(type, new ContentGroup(baseGroup(base, root, type)
                    .map(ContentGroup::metadata)
                    .map(m -> new ContentEntryMetadata(m.inceptionDate(), m.inceptionSize() == -1 ? size : m.inceptionSize(), size, m.generation() + 1))
                    .orElse(new ContentEntryMetadata(now, size, size, 1)), list));
            });
            // Tool roots are keyed by type, so a second root of the same tool type replaces the
            // first; workspace roots are listed per type together with their path.
            switch (root.getType()) {
                case ToolRootType type -> cacheEntries.put(type, (Map) groups);
                case WorkspaceRootType type -> dynamicRoots.computeIfAbsent(type, t -> new ArrayList<>()).add(new DynamicRoot(root.getPath().toString(), (Map) groups));
            }
        });
        // The image hash covers only the groups and dynamic roots, not the header.
        String hash = KeyEncoder.encode(DigestUtils.sha256(JsonSupport.toJson(List.of(cacheEntries, dynamicRoots))));
        // The header keeps the base image's inception date and raises its generation by one;
        // without a base image it starts now at generation 1.
        ManifestHeader header = base.map(b -> new ManifestHeader(b.metadata().inceptionDate(), now, b.metadata().generation() + 1, Optional.<Integer>empty()))
            .orElse(new ManifestHeader(now, now, 1, Optional.empty()));
        return new CacheManifest(2, header, cacheEntries, dynamicRoots, hash);
    }

    private Stream<CacheManifest> readImage(Path file) {
        try {
            // A base image that fails to decode or parse yields no manifest rather than an error,
            // so store continues without history.
            return Stream.of(new ManifestParser(logger).parse(ManifestCodec.decodeFile(file)));
        } catch (RuntimeException e) {
            logger.debugFormat("Ignoring unreadable base image %s: %s", file, ErrorMessages.describe(e));
            return Stream.empty();
        }
    }

    private static Optional<ContentGroup> baseGroup(Optional<CacheManifest> base, RootLocation root, ElementType type) {
        // Tool roots find their groups by root type, workspace roots by the exact path string
        // recorded in the base; any missing step gives empty, and the group then starts new.
        return base.flatMap(b -> Optional.ofNullable(switch (root.getType()) {
            case ToolRootType rootType -> b.cacheEntries().get(rootType);
            case WorkspaceRootType rootType -> b.dynamicContentRoots().getOrDefault(rootType, List.of()).stream()
                .filter(d -> d.root().equals(root.getPath().toString())).map(DynamicRoot::cacheEntries).findFirst().orElse(null);
        })).map(groups -> groups.get(type));
    }

    private static boolean isEnabled(ContentFlags features, ElementType type) {
        // Image entries are always enabled; the two cache kinds follow the features.
        return switch (type.kind()) {
            case ARTIFACT_CACHE_ENTRY -> features.artifactCacheEnabled();
            case SETUP_CACHE_ENTRY -> features.setupCacheEnabled();
            case IMAGE_ENTRY -> true;
        };
    }

    private <T> T await(CompletableFuture<T> future) throws Exception {
        // Each wait is bounded by operationTimeout; expiry surfaces as an exception that callers
        // handle like any other failure.
        return future.get(options.operationTimeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * After a terminal error (refused access, incompatible Edge) the back end answers nothing more.
     */
    private static void abortIfTerminal(Throwable failure) {
        TerminalArtifactCacheException terminal = Exceptions.findCause(failure, TerminalArtifactCacheException.class);
        // When findCause reports a terminal exception, it is rethrown wrapped, so one refused
        // request stops the whole operation instead of failing entry by entry.
        if (terminal != null) {
            throw new CommandException("Artifact cache operation aborted", ErrorMessages.describe(terminal), terminal);
        }
    }

    private void deleteQuietly(Path path) {
        try {
            // Failure to remove a temporary path is only logged at debug level, so it never fails
            // a restore.
            FileDeletion.deleteRecursively(path);
        } catch (IOException e) {
            logger.debugFormat("Could not delete %s: %s", path, e.getMessage());
        }
    }

    /**
     * One started download, kept with the recorder entry, merger and temporary path needed to
     * merge it and clean up afterwards.
     */
    private record PendingRestore(RestoreOperation op, ContentMerger merger, CacheEntry entry, Path tmp, CompletableFuture<Boolean> download) {
    }

    public record CacheHit(String imageName, CacheManifest manifest) {
    }

    /**
     * Implemented by RestoreOperationRecorder.RestoreSummary; the defaults are the names the
     * commands and metrics use.
     */
    public interface CacheRestoreResult {
        enum Outcome { STARTED, RESTORED, NOT_FOUND, SKIPPED, FAILED }

        long totalCount();
        long totalBytes();
        long countByEntryKind(ElementKind kind, Outcome outcome);
        long countByEntryType(ElementType type, Outcome outcome);
        long bytesByEntryKind(ElementKind kind, Outcome outcome);
        long bytesByEntryType(ElementType type, Outcome outcome);
        Duration durationByEntryKind(ElementKind kind);
        Duration durationByEntryType(ElementType type);
        Set<ElementType> entryTypes();
        Optional<String> optionalManifestName();
        Optional<String> optionalRefreshReason();
        Duration duration();

        default long entryCount(ElementKind kind, Outcome outcome) {
            return countByEntryKind(kind, outcome);
        }

        default long entryCount(ElementType type, Outcome outcome) {
            return countByEntryType(type, outcome);
        }

        default long count(ElementType type, Outcome outcome) {
            return countByEntryType(type, outcome);
        }

        default long entryBytes(ElementKind kind, Outcome outcome) {
            return bytesByEntryKind(kind, outcome);
        }

        default long entryBytes(ElementType type, Outcome outcome) {
            return bytesByEntryType(type, outcome);
        }

        default Duration serialDuration(ElementKind kind) {
            return durationByEntryKind(kind);
        }

        default Duration serialDuration(ElementType type) {
            return durationByEntryType(type);
        }

        default Set<ElementType> contentElementTypes() {
            // Image entries are excluded, leaving only content types.
            return entryTypes().stream().filter(t -> t.kind() != ElementKind.IMAGE_ENTRY).collect(Collectors.toSet());
        }

        default long operationsCount() {
            return totalCount();
        }

        default long operationsSizeInBytes() {
            return totalBytes();
        }

        default Duration wallClockDuration() {
            return duration();
        }

        default Optional<String> usedImageName() {
            return optionalManifestName();
        }
    }

    /**
     * Implemented by StoreOperation.StoreSummary; the defaults are the names the commands and
     * metrics use.
     */
    public interface CacheStoreResult {
        enum Outcome { STARTED, STORED, EXISTING, FAILED }

        long totalCount();
        long totalBytes();
        long countFor(ElementKind kind, Outcome outcome);
        long countFor(ElementType type, Outcome outcome);
        long bytesFor(ElementKind kind, Outcome outcome);
        long bytesFor(ElementType type, Outcome outcome);
        Duration durationFor(ElementKind kind);
        Duration durationFor(ElementType type);
        Set<ElementType> elementTypes();
        Duration totalDuration();

        default long entryCount(ElementKind kind, Outcome outcome) {
            return countFor(kind, outcome);
        }

        default long entryCount(ElementType type, Outcome outcome) {
            return countFor(type, outcome);
        }

        default long entryBytes(ElementKind kind, Outcome outcome) {
            return bytesFor(kind, outcome);
        }

        default long entryBytes(ElementType type, Outcome outcome) {
            return bytesFor(type, outcome);
        }

        default Duration serialDuration(ElementKind kind) {
            return durationFor(kind);
        }

        default Duration serialDuration(ElementType type) {
            return durationFor(type);
        }

        default Set<ElementType> contentElementTypes() {
            // Image entries are excluded, leaving only content types.
            return elementTypes().stream().filter(t -> t.kind() != ElementKind.IMAGE_ENTRY).collect(Collectors.toSet());
        }

        default long operationsCount() {
            return totalCount();
        }

        default long operationsSizeInBytes() {
            return totalBytes();
        }

        default Duration wallClockDuration() {
            return totalDuration();
        }
    }
}
