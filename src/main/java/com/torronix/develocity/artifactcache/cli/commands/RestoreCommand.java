/*
 * Implements the picocli "restore" command, which fills local tool caches from a remote image
 * cache or, in dry-run mode, only reports what a restore would download. executeCommand wraps the
 * work in a JFR RestoreEvent that is committed in a finally block. doRestore builds a
 * RestoreConfig first, then runs client creation, check-in and restore under a timeout and
 * stop-exception handler. Success flows into recordResult (npm index cleanup, pip logging, tool
 * setup, metrics) and failure into recordError. The restore lambda and the handlers share the edge
 * location and check-in features through AtomicReferences, and every path writes its fields into
 * the same RestoreEvent.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.util.ClockProvider;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.gradle.projectregistry.BuildLogicRegistryMarker;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.cli.AutodetectOptions.CacheLocations;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNamesDataProvider;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNames.ImageMapping;
import com.torronix.develocity.artifactcache.obfuscated.content.NpmContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.PipContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.connection2.ConnectedEdge;
import com.torronix.develocity.artifactcache.obfuscated.events.NpmPartialRestoreIndexCleanupEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.PipEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.Spans;
import com.torronix.develocity.artifactcache.obfuscated.events.JfrSetup;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.CacheEntry;
import com.torronix.develocity.artifactcache.obfuscated.maven.MavenRootSetup;
import com.torronix.develocity.artifactcache.obfuscated.npm.NpmRootSetup;
import com.torronix.develocity.artifactcache.obfuscated.pip.PipRootSetup;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperationRecorder;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory.CacheHit;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory.CacheRestoreResult;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory.CacheRestoreResult.Outcome;
import com.torronix.develocity.artifactcache.obfuscated.restore.ContentMergerRegistry;
import com.torronix.develocity.artifactcache.obfuscated.restore.EvictionPolicy;
import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;
import com.torronix.develocity.artifactcache.obfuscated.exception.Strings;
import com.torronix.enterprise.cli.ExitException;
import com.torronix.enterprise.java.storage.StorageSize;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import picocli.CommandLine;

/**
 * Besides the mixed-in CacheOptions, the command reads context, reportingOptions, timeoutOptions,
 * serverOptions and autodetectOptions, which it inherits from BaseCacheCommand.
 */
@CommandLine.Command(name = "restore", description = "Restores content from the Artifact and Setup cache")
public class RestoreCommand extends BaseCacheCommand {

    /**
     * This field must stay above sharedOptions: Java runs field initializers in declaration order,
     * so sharedOptions would otherwise receive null. The same provider instance is used again by
     * ImageNames.create in buildConfig.
     */
    private final ImageNamesDataProvider imageNamesDataProvider = new ImageNamesDataProvider(context.environment, context.properties, true);

    /**
     * Picocli merges the options declared in CacheOptions into this command's own command line.
     */
    @CommandLine.Mixin
    CacheOptions sharedOptions = new CacheOptions(context.workingDirectory, imageNamesDataProvider);

    @Override
    protected void executeCommand() {
        // Profiling is started before the RestoreEvent begins, and the second argument is the
        // opt-out flag.
        JfrSetup.startIfEnabled(reportingOptions.newRecordingPath("develocity-artifact-cache-cli-restore"), reportingOptions.disableJfrProfiling);

        // RestoreEvent is a JFR event. shouldCommit is false when the event type is disabled,
        // which is why each write to its fields is guarded.
        RestoreEvent event = new RestoreEvent();
        // The finally block commits the event even when doRestore throws, for example with the
        // usage error raised by validateOptions.
        try {
            event.begin();
            doRestore(event);
        } finally {
            if (event.shouldCommit()) {
                event.commit();
            }
        }
    }

    private void doRestore(RestoreEvent event) {
        // The option settings are recorded before buildConfig validates them.
        sharedOptions.saveSettings();
        timeoutOptions.report();
        serverOptions.commitSettings();
        ConsoleLogger consoleLogger = createLogger();
        // Configuration runs before runWithHandler, so a validation failure propagates as an
        // exception instead of reaching the stop-exception handler below.
        RestoreConfig config = Spans.trace("RestoreCommand.configure", () -> buildConfig(consoleLogger));
        consoleLogger.print(config.imageNames.toString());
        // Lambdas may only capture effectively final locals, so the restore lambda publishes its
        // results through these references for the handlers to read later. The edge starts as an
        // empty Optional, so recordResult never receives null. The features reference stays null
        // if the failure happens before checkIn, which is why recordError accepts a nullable
        // value.
        AtomicReference<Optional<ConnectedEdge>> edgeLocationRef = new AtomicReference<>(Optional.empty());
        AtomicReference<ContentFlags> cacheFeaturesRef = new AtomicReference<>();

        runWithHandler(
            () -> runWithTimeout(
                () -> {
                    CacheClientFactory cacheClient = Spans.trace("RestoreCommand.getContentCache", () -> createClient(consoleLogger));
                    edgeLocationRef.set(cacheClient.edgeLocation());
                    // The features returned by check-in drive restoreCache, the success metrics
                    // and the Gradle marker decision in writeToolMarkers.
                    cacheFeaturesRef.set(Spans.trace("RestoreCommand.checkIn", () -> cacheClient.checkIn(sharedOptions.toCacheConfig())));
                    return Spans.trace(
                        "RestoreCommand.restore",
                        () -> restoreCache(cacheClient, config.imageNames, config.restoreTargets, config.refreshPolicy, cacheFeaturesRef.get(), event, consoleLogger)
                    );
                },
                () -> {
                    // This runs only on the global timeout. It flags the event so that the
                    // recorded run shows it was cut short.
                    if (event.shouldCommit()) {
                        event.abortedDueToGlobalTimeout = true;
                    }
                }
            ),
            stopException -> Spans.trace(
                "RestoreCommand.errorMetrics",
                () -> {
                    // The stop exception's title is used both as the event's error message and as
                    // the error text in the metrics.
                    if (event.shouldCommit()) {
                        event.errorMessage = stopException.getTitle();
                    }
                    recordError(stopException.getTitle(), config.restoreTargets, config.imageNames, cacheFeaturesRef.get(), event, consoleLogger);
                }
            )
        ).ifPresent(
            result -> Spans.trace(
                "RestoreCommand.successMetrics",
                () -> {
                    // recordResult runs only for a present result; a dry run returns
                    // Optional.empty from restoreCache, so it skips all success metrics.
                    recordResult(result, edgeLocationRef.get(), config.restoreTargets, config.imageNames, cacheFeaturesRef.get(), event, consoleLogger);
                }
            )
        );
    }


    /**
     * validateOptions runs first, so the refresh policy, target paths and image names are all
     * built from options that passed validation.
     */
    private RestoreConfig buildConfig(ConsoleLogger consoleLogger) {
        validateOptions();

        // The refresh settings and a clock resolved from the context are combined into one policy.
        // That policy is used both for the real restore and for the dry-run refresh report.
        EvictionPolicy refreshPolicy = EvictionPolicy.create(
            sharedOptions.refreshEveryGeneration,
            sharedOptions.refreshEveryPeriod,
            sharedOptions.refreshOnSizeLimitDelta,
            sharedOptions.refreshOnSizeLimitPercent,
            sharedOptions.refreshNow,
            ClockProvider.resolveClock(context));

        // Target discovery may print autodetection output through the logger, which is why the
        // logger is created before configuration.
        ContentMergerRegistry restoreTargets = buildRestoreTargets(consoleLogger);
        ImageNames imageNames = ImageNames.create(sharedOptions.imageNames, imageNamesDataProvider);

        return new RestoreConfig(refreshPolicy, restoreTargets, imageNames);
    }

    private void validateOptions() {
        // The hook ignores both option sets, and a failure is turned into a usage error.
        super.validatedTimeouts().check(sharedOptions.validate(), (clientOptions, cacheOptions) -> {}).onFailure(failure -> ExitException.usage(failure.message()));
    }

    private Optional<CacheRestoreResult> restoreCache(CacheClientFactory contentCache,
                                                      ImageNames imageNames,
                                                      ContentMergerRegistry restoreTargets,
                                                      EvictionPolicy refreshPolicy,
                                                      ContentFlags cacheFeatures,
                                                      RestoreEvent event,
                                                      ConsoleLogger consoleLogger) {
        // A dry run only looks the image up and counts entries; nothing is written to the targets,
        // and cacheFeatures is not used.
        if (sharedOptions.dryRun) {
            dryRun(contentCache, imageNames, restoreTargets, refreshPolicy, consoleLogger, event);
            return Optional.empty();
        }

        CacheRestoreResult result = performRestore(contentCache, imageNames, restoreTargets, cacheFeatures, refreshPolicy);
        return Optional.of(result);
    }

    private static CacheRestoreResult performRestore(CacheClientFactory contentCache,
                                                     ImageNames imageNames,
                                                     ContentMergerRegistry targets,
                                                     ContentFlags configuredCacheFeatures,
                                                     EvictionPolicy refreshPolicy) {
        // Only the lookup names are sent, in the order of the image mappings; the actual names
        // stay local.
        return contentCache.restore(
            imageNames.imageMappings().stream().map(ImageMapping::lookupName).toList(),
            targets,
            refreshPolicy,
            configuredCacheFeatures
        );
    }

    /**
     * The dry run finds the first matching image, decides whether a refresh would be required, and
     * compares the manifest with what already exists on disk. It prints a report and fills the
     * event through recordImage.
     */
    private static void dryRun(CacheClientFactory contentCache,
                               ImageNames imageNames,
                               ContentMergerRegistry contentRoots,
                               EvictionPolicy refreshPolicy,
                               ConsoleLogger consoleLogger,
                               RestoreEvent event) {
        RestoreOperationRecorder recorder = new RestoreOperationRecorder(consoleLogger);

        Optional<CacheHit> possibleCachedImage = contentCache.findImage(
            imageNames.imageMappings().stream().map(ImageMapping::lookupName).toList(),
            recorder
        );
        if (possibleCachedImage.isPresent()) {
            CacheHit cachedImage = possibleCachedImage.get();
            CacheManifest manifest = cachedImage.manifest();
            String imageFromRemote = cachedImage.imageName();

            String refreshRequired;
            // An explicit full refresh takes precedence. Otherwise, each per-entry reason is
            // joined with "; ": two reasons "a: x" and "b: y" give "true (a: x; b: y)", and no
            // reasons give "false".
            if (refreshPolicy.requiresFullRefresh()) {
                refreshRequired = "true (Cache explicitly requested to be refreshed)";
            } else {
                List<String> reasons = findRefreshReasons(refreshPolicy, manifest);
                refreshRequired = reasons.isEmpty() ? "false" : "true (%s)".formatted(String.join("; ", reasons));
            }

            // The total is summed over every root type and every group in the manifest. For
            // example, one root type with groups of 3 and 4 entries plus another with 5 gives 12.
            int artifactCount = manifest.cacheEntries()
                .values()
                .stream()
                .flatMap(m -> m.values().stream())
                .mapToInt(entries -> entries.entries().size())
                .sum();
            // The download count is the total minus the entries already present; with 12 in the
            // image and 9 present, it reports 3 to download. Entries whose root type has no local
            // target count as not present, so they land in the download figure.
            int artifactsPresent = countEntries(manifest, contentRoots, imageFromRemote, consoleLogger);

            consoleLogger.infoBoldFormat(
                """

                Restore dry-run completed:
                - cache refresh required: %s
                - artifacts in image: %s
                - artifacts to download: %s
                - artifacts present: %s""".stripIndent(), refreshRequired, artifactCount, artifactCount - artifactsPresent, artifactsPresent
            );

            // This maps the lookup name returned by the cache back to the name the user supplied.
            // It is null when no mapping's lookup name matches.
            String rawInputImageName = imageNames.imageMappings().stream()
                .filter(imageMapping -> imageMapping.lookupName().equals(imageFromRemote))
                .map(imageMapping -> imageMapping.actualName())
                .findFirst().orElse(null);

            recordImage(event, imageNames, rawInputImageName, imageFromRemote);
        } else {
            consoleLogger.infoBold("Restore dry-run completed with no image found for images: " + imageNames);
            recordImage(event, imageNames, null, null);
        }
    }

    /**
     * Only nested entry keys are checked. Each one whose metadata fails the policy contributes one
     * reason, prefixed with the key's label, so a single entry yields at most one string.
     */
    private static List<String> findRefreshReasons(EvictionPolicy refreshPolicy, CacheManifest manifest) {
        return manifest.cacheEntries()
            .values()
            .stream()
            .flatMap(m -> m.entrySet().stream())
            .filter(entry -> entry.getKey().isNested())
            .flatMap(entry -> refreshPolicy.check(entry.getValue().metadata()).map(reason -> entry.getKey().label() + ": " + reason).stream())
            .toList();
    }

    /**
     * The order is fixed. Filesystem fix-ups (npm index removal, tool setup) happen first, then
     * console reporting, the metrics file and the summary. The event fields and metrics events are
     * recorded last.
     */
    private void recordResult(CacheRestoreResult result,
                              Optional<ConnectedEdge> edgeLocation,
                              ContentMergerRegistry restoreTargets,
                              ImageNames imageNames,
                              ContentFlags cacheFeatures,
                              RestoreEvent event,
                              ConsoleLogger consoleLogger) {

        CacheMetrics.RestoreOperationMetrics metrics = CacheMetrics.RestoreOperationMetrics.cacheMetricsForSuccess(result, cacheFeatures, context.environment);

        // The context carries the CLI version, the edge used, the requested names, the image
        // actually used and any refresh reason into the reporter.
        RestoreContext restoreContext = new RestoreContext(VersionLoader.readVersion(), edgeLocation, imageNames, result.usedImageName(), result.optionalRefreshReason());

        cleanNpmIndex(result, restoreTargets, consoleLogger);
        logPipPartialRestore(result, consoleLogger);
        writeToolMarkers(consoleLogger, restoreTargets, cacheFeatures);
        reportMetrics(consoleLogger, metrics, restoreContext, restoreTargets);
        writeMetrics(consoleLogger, metrics);
        printSummary(consoleLogger, metrics);
        recordMetrics(imageNames, metrics, event);
    }

    /**
     * Each tool root that has a restore target gets its setup step; tools without a target are
     * skipped silently.
     */
    private static void writeToolMarkers(ConsoleLogger consoleLogger, ContentMergerRegistry restoreTargets, ContentFlags cacheFeatures) {
        restoreTargets.findMerger(RootType.ToolRootType.MAVEN_M2)
            .ifPresent(restoreRoot -> MavenRootSetup.configure(restoreRoot.getContentRoot().path(), consoleLogger));

        restoreTargets.findMerger(RootType.ToolRootType.NPM_CACHE)
            .ifPresent(restoreRoot -> NpmRootSetup.configure(restoreRoot.getContentRoot().path(), consoleLogger));

        restoreTargets.findMerger(RootType.ToolRootType.PIP_CACHE)
            .ifPresent(restoreRoot -> PipRootSetup.configure(restoreRoot.getContentRoot().path(), consoleLogger));

        // The Gradle marker is written only when check-in reported the build logic registry as
        // enabled and a Gradle user home target exists.
        if (cacheFeatures.buildLogicRegistryEnabled()) {
            restoreTargets.findMerger(RootType.ToolRootType.GRADLE_USER_HOME)
                .ifPresent(restoreRoot -> {
                    try {
                        BuildLogicRegistryMarker.enable(restoreRoot.getContentRoot().path());
                        consoleLogger.printFormat("Created " + "build logic registry marker for Gradle: %s",
                            restoreRoot.getContentRoot().path().resolve(".develocity/artifact-cache/.enable-build-logic-registry"));
                    } catch (IOException e) {
                        consoleLogger.warnFormat("Failed to create " + "build logic registry marker for Gradle: %s", e.getMessage());
                    }
                });
        }
    }

    /**
     * When any npm content-v2 entry was not found or failed, the whole npm index directory is
     * removed. The earlier return skips both the event and the deletion when everything was
     * restored.
     */
    private static void cleanNpmIndex(CacheRestoreResult result, ContentMergerRegistry restoreTargets, ConsoleLogger consoleLogger) {
        long notFound = result.count(NpmContentType.NPM_CONTENT_V2, Outcome.NOT_FOUND);
        long failed = result.count(NpmContentType.NPM_CONTENT_V2, Outcome.FAILED);
        // For example, 2 not found and 1 failed give 3, logged as "3 npm content-v2 entries were
        // not restored fully (2 not found, 1 failed)".
        long affected = notFound + failed;
        if (affected == 0) {
            return;
        }

        restoreTargets.findMerger(RootType.ToolRootType.NPM_CACHE).ifPresent(restoreRoot -> {
            Path indexCacheDirectory = restoreRoot.getContentRoot().path().resolve(NpmContentType.NPM_INDEX_V5.pathPrefix());

            NpmPartialRestoreIndexCleanupEvent cleanupEvent = new NpmPartialRestoreIndexCleanupEvent();
            cleanupEvent.notFoundContentEntries = notFound;
            cleanupEvent.failedContentEntries = failed;
            // The event begins before deletion so that its duration covers the directory removal.
            cleanupEvent.begin();
            try {
                deleteRecursively(indexCacheDirectory);
                consoleLogger.warnFormat(
                    "Deleted npm index cache directory '%s' because %s npm content-v2 %s not restored fully (%s not found, %s failed)",
                    indexCacheDirectory,
                    affected,
                    Strings.pluralize(affected, "entry was", "entries were"),
                    notFound,
                    failed
                );
            } catch (IOException | UncheckedIOException e) {
                cleanupEvent.errorMessage = e.getMessage();
                consoleLogger.warnFormat("Failed to delete npm index cache directory '%s': %s", indexCacheDirectory, e.getMessage());
            } finally {
                if (cleanupEvent.shouldCommit()) {
                    cleanupEvent.commit();
                }
            }
        });
    }

    /**
     * The counts are summed across the three pip content types. Nothing is deleted here; the
     * partial result is only recorded in an event and printed.
     */
    private static void logPipPartialRestore(CacheRestoreResult result, ConsoleLogger consoleLogger) {
        long notFound = countOutcome(result, Outcome.NOT_FOUND);
        long failed = countOutcome(result, Outcome.FAILED);
        if (notFound + failed == 0) {
            return;
        }

        PipEvent pipEvent = new PipEvent();
        pipEvent.notFoundContentEntries = notFound;
        pipEvent.failedContentEntries = failed;
        if (pipEvent.shouldCommit()) {
            pipEvent.commit();
        }

        consoleLogger.printFormat(
            "pip cache was partially restored (%s not found, %s failed); pip will re-fetch or rebuild the missing entries.",
            notFound,
            failed
        );
    }

    private static long countOutcome(CacheRestoreResult result, Outcome outcome) {
        return result.count(PipContentType.PIP_HTTP_V2, outcome)
            + result.count(PipContentType.PIP_HTTP, outcome)
            + result.count(PipContentType.PIP_WHEELS, outcome);
    }

    /**
     * A missing directory is a no-op. Files.walk includes the starting directory itself, so after
     * the reverse sort it is deleted last, and a failure on any path stops the remaining
     * deletions.
     */
    private static void deleteRecursively(Path directory) throws IOException {
        if (Files.notExists(directory)) {
            return;
        }
        try (Stream<Path> pathStream = Files.walk(directory)) {
            // Reverse order deletes the contents of a directory before the directory itself
            pathStream.sorted(Comparator.reverseOrder())
                .forEach(path -> Exceptions.runUnchecked(() -> Files.deleteIfExists(path)));
        }
    }

    /**
     * No restore result exists on this path, so the context has empty edge, image-name and refresh
     * values, and cacheFeatures is null if check-in never completed.
     */
    private void recordError(String stopExceptionTitle,
                             ContentMergerRegistry restoreTargets,
                             ImageNames imageNames,
                             @Nullable ContentFlags cacheFeatures,
                             RestoreEvent event,
                             ConsoleLogger consoleLogger) {

        CacheMetrics.RestoreOperationMetrics metrics = CacheMetrics.RestoreOperationMetrics.cacheMetricsForError(stopExceptionTitle, cacheFeatures);
        reportError(consoleLogger, stopExceptionTitle, cacheFeatures, new RestoreContext(VersionLoader.readVersion(), Optional.empty(), imageNames, Optional.empty(), Optional.empty()), restoreTargets);
        writeMetrics(consoleLogger, metrics);
        printSummary(consoleLogger, metrics);
        recordMetrics(imageNames, metrics, event);
    }


    private static void reportMetrics(ConsoleLogger consoleLogger, CacheMetrics.RestoreOperationMetrics metrics, RestoreContext context, ContentMergerRegistry targets) {
        RestoreMetricsReporter metricsReporter = new RestoreMetricsReporter(consoleLogger);
        metricsReporter.reportMetrics(metrics, context, targets);
    }

    private static void reportError(ConsoleLogger consoleLogger, String stopExceptionTitle, @Nullable ContentFlags cacheFeatures, RestoreContext context, ContentMergerRegistry targets) {
        RestoreMetricsReporter metricsReporter = new RestoreMetricsReporter(consoleLogger);
        metricsReporter.reportError(stopExceptionTitle, cacheFeatures, context, targets);
    }


    private void writeMetrics(ConsoleLogger consoleLogger, CacheMetrics.RestoreOperationMetrics metrics) {
        CacheMetricsWriter metricsWriter = new CacheMetricsWriter(consoleLogger);
        // The destination comes from serverOptions.cacheMetricsFile.
        metricsWriter.writeRestoreMetrics(metrics, serverOptions.cacheMetricsFile);
    }

    /**
     * Prints the final restore summary from the metrics, on both the success and the error path.
     */
    private static void printSummary(ConsoleLogger consoleLogger, CacheMetrics.RestoreOperationMetrics metrics) {
        StorageSize artifactSize = StorageSize.ofBytes(metrics.restoredArtifactSizeInBytes());
        // The duration is clamped to at least 1 ms before conversion. For example, 2345 ms prints
        // as "2.3s".
        double durationInSeconds = Math.max(metrics.wallClockDurationInMillis(), 1L) / 1000.0;
        consoleLogger.infoBoldFormat(
            """

            Restore completed with %s cache %s in %.1fs (%s downloaded):
            - %s %s tried to be restored from the cache:
              - %s %s successfully restored
              - %s %s not found
              - %s %s failed to be restored%s
            - %s cache %s tried to be restored from the cache:
              - %s %s successfully restored
              - %s %s not found
              - %s %s skipped
              - %s %s failed to be restored%s""",
            Stream.of(
                formatCount(metrics.operationsCount(), "operation"),
                Stream.of(durationInSeconds, artifactSize),
                formatCountPlural(metrics.imagesCount(), "image was", "images were"),
                formatCountPlural(metrics.restoredImagesCount(), "image was", "images were"),
                formatCountPlural(metrics.notFoundImagesCount(), "image was", "images were"),
                formatCount(metrics.failedImagesCount(), "image"),
                Stream.of(metrics.failedImagesCount() > 0 ? " \u26a0\ufe0f" : ""),
                formatCountPlural(metrics.artifactsCount(), "entry was", "entries were"),
                formatCountPlural(metrics.restoredArtifactsCount(), "entry was", "entries were"),
                formatCountPlural(metrics.notFoundArtifactsCount(), "entry was", "entries were"),
                formatCountPlural(metrics.skippedArtifactsCount(), "entry was", "entries were"),
                formatCountPlural(metrics.failedArtifactsCount(), "entry", "entries"),
                Stream.of(metrics.failedArtifactsCount() > 0 ? " \u26a0\ufe0f" : "")
            ).flatMap(stream -> stream).toArray()
        );
    }

    /**
     * Unlike recordImage, this marks the event as a real restore and records the used image name
     * from the metrics. The metrics events are handled even when the RestoreEvent itself is
     * disabled.
     */
    private static void recordMetrics(ImageNames imageNames, CacheMetrics.RestoreOperationMetrics metrics, RestoreEvent event) {
        if (event.shouldCommit()) {
            event.restoredCount = metrics.restoredArtifactsCount();
            event.restoredData = metrics.restoredArtifactSizeInBytes();
            event.notFoundCount = metrics.notFoundArtifactsCount();
            event.failedCount = metrics.failedArtifactsCount();

            event.dryRun = false;
            event.cliArgsImageNames = imageNames.cliImageNamesText();
            event.generatedImageNames = imageNames.generatedImageNamesText();
            event.actualImageName = imageNames.imageMappingsText();
            event.hashedActualImageName = metrics.usedImageName();
        }

        metrics.maybeCommitMetricsEvents();
    }

    /**
     * For each of six tools, an explicitly configured path wins over the autodetected location. A
     * tool with neither gets no restore target, and autodetection runs even when every path is
     * given.
     */
    private ContentMergerRegistry buildRestoreTargets(ConsoleLogger consoleLogger) {
        CacheLocations cacheLocations = autodetectOptions.detect(context, consoleLogger);
        List<RootLocation> restoreRoots = Stream
            .of(
                sharedOptions.gradleHomePath().or(cacheLocations::gradleHome).map(RootLocation::ofGradleUserHome),
                sharedOptions.mavenHomePath().or(cacheLocations::mavenHome).map(RootLocation::ofMavenM2),
                sharedOptions.mavenRepositoryPath().or(cacheLocations::mavenRepository).map(RootLocation::ofMavenRepository),
                sharedOptions.npmHomePath().or(cacheLocations::npmHome).map(RootLocation::ofNpmHome),
                sharedOptions.pipHomePath().or(cacheLocations::pipHome).map(RootLocation::ofPipCache),
                sharedOptions.sonarHomePath().or(cacheLocations::sonarHome).map(RootLocation::ofSonarHome)
            )
            .flatMap(Optional::stream)
            .toList();
        return new ContentMergerRegistry(restoreRoots, consoleLogger);
    }

    /**
     * Used only by the dry run. Both image names are null when no image was found.
     */
    private static void recordImage(RestoreEvent event, ImageNames imageNames, @Nullable String rawUsedImageName, @Nullable String usedImageName) {
        if (event.shouldCommit()) {
            event.dryRun = true;
            event.cliArgsImageNames = imageNames.cliImageNamesText();
            event.generatedImageNames = imageNames.generatedImageNamesText();
            event.actualImageName = imageNames.imageMappingsText();
            event.rawActualImageName = rawUsedImageName;
            event.hashedActualImageName = usedImageName;
        }
    }

    /**
     * Each root type's groups are flattened into one entry list, and the manifest name is passed
     * along for the missing-target warning.
     */
    private static int countEntries(CacheManifest manifest, ContentMergerRegistry contentRoots, String manifestName, ConsoleLogger consoleLogger) {
        return manifest.cacheEntries()
            .entrySet()
            .stream()
            .mapToInt(entry ->
                countEntriesOfType(
                    entry.getKey(),
                    entry.getValue().values().stream().flatMap(cacheEntryGroup -> cacheEntryGroup.entries().stream()).toList(),
                    contentRoots,
                    manifestName,
                    consoleLogger))
            .sum();
    }

    private static int countEntriesOfType(RootType.ToolRootType contentRootType,
                                          List<CacheEntry> cacheEntries,
                                          ContentMergerRegistry contentRoots,
                                          String manifestName, ConsoleLogger consoleLogger) {
        // An entry counts as present when its path is not missing under the matching root. A root
        // type with no configured target logs a warning and contributes 0.
        return contentRoots.findMerger(contentRootType)
            .map(root ->
                (int) cacheEntries
                    .stream()
                    .filter(entry -> !root.isMissing(entry.path()))
                    .count())
            .orElseGet(() -> {
                consoleLogger.warn("Missing restore target of type %s for image %s".formatted(contentRootType.getDisplayName(), manifestName));
                return 0;
            });
    }

    /**
     * Carries the validated refresh policy, targets and image names from buildConfig into the
     * restore, success and error lambdas.
     */
    private record RestoreConfig(EvictionPolicy refreshPolicy, ContentMergerRegistry restoreTargets, ImageNames imageNames) {}

    /**
     * Passed to RestoreMetricsReporter. On the error path, every Optional except the CLI version
     * is empty.
     */
    record RestoreContext(Optional<String> cliVersion, Optional<ConnectedEdge> edgeLocation, ImageNames imageNames, Optional<String> imageName, Optional<String> imageRefreshed) {}

}
