/*
 * Implements the picocli "store" command, which uploads the contents of local build-tool caches to
 * a remote cache under one image name. executeCommand wraps the whole run in a StoreEvent.
 * runStore persists and validates options and resolves image names. Under timeout and error
 * handlers it then builds a client, checks in to obtain ContentFlags, gathers content from the
 * Gradle, Maven, npm, pip and Sonar locators, and either stores that content or prints a dry-run
 * size summary. After a real store, success and failure both produce metrics, a console summary
 * and event fields; the check-in flags reach those reporters through an AtomicReference.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.commands.CacheMetrics.StoreOperationMetrics;
import com.torronix.develocity.artifactcache.cli.exception.CommandException;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.cli.StoreCacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.AutodetectOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNamesDataProvider;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootList;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentWalker;
import com.torronix.develocity.artifactcache.obfuscated.definitions.CompositeContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.events.JfrSetup;
import com.torronix.develocity.artifactcache.obfuscated.events.Spans;
import com.torronix.develocity.artifactcache.obfuscated.events.StoreEvent;
import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory;
import com.torronix.enterprise.cli.ExitException;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;

@Command(
    name = "store",
    description = "Stores content in the Artifact and Setup cache")
public class StoreCommand extends BaseCacheCommand {

    /**
     * Built once per command instance from the context. The same provider is handed to
     * cacheOptions and to ImageNames.fromImageName, so option parsing and image-name resolution
     * read the same environment and properties.
     */
    private final ImageNamesDataProvider imageNamesDataProvider = new ImageNamesDataProvider(context.environment, context.properties, false);

    @Mixin
    StoreCacheOptions cacheOptions = new StoreCacheOptions(imageNamesDataProvider);

    @Mixin
    StoreCacheOptions.GradleHomeLocator gradleOptions = new StoreCacheOptions.GradleHomeLocator(context.workingDirectory);

    @Mixin
    StoreCacheOptions.MavenHomeLocator mavenOptions = new StoreCacheOptions.MavenHomeLocator(context.workingDirectory);

    @Mixin
    StoreCacheOptions.NpmHomeLocator npmOptions = new StoreCacheOptions.NpmHomeLocator(context.workingDirectory);

    @Mixin
    StoreCacheOptions.PipHomeLocator pipOptions = new StoreCacheOptions.PipHomeLocator(context.workingDirectory);

    @Mixin
    StoreCacheOptions.SonarHomeLocator sonarOptions = new StoreCacheOptions.SonarHomeLocator(context.workingDirectory);

    @Override
    protected void executeCommand() {
        // Recording starts before the event begins, so the StoreEvent falls inside any recording
        // that is enabled.
        JfrSetup.startIfEnabled(reportingOptions.newRecordingPath("develocity-artifact-cache-cli-store"), reportingOptions.disableJfrProfiling);

        // The commit sits in finally, so a run that throws still records whatever fields were
        // filled in up to that point.
        StoreEvent event = new StoreEvent();
        try {
            event.begin();
            runStore(event);
        } finally {
            if (event.shouldCommit()) {
                event.commit();
            }
        }
    }

    private void runStore(StoreEvent event) {
        cacheOptions.persist(gradleOptions, mavenOptions, npmOptions, pipOptions, sonarOptions);

        serverOptions.commitSettings();
        timeoutOptions.report();

        ConsoleLogger consoleLogger = createLogger();
        // configureImages validates first, so a bad option ends the command with a usage error
        // before any client or content is created.
        ImageNamesHolder configured = Spans.trace("StoreCommand.configure", () -> configureImages(consoleLogger));

        consoleLogger.print(configured.imageNames.toString());

        // Filled once the cache has been checked in, so the metrics can report the negotiated features
        AtomicReference<ContentFlags> cacheFeatures = new AtomicReference<>();
        // The first lambda is the work under the global timeout, and the second only marks the
        // event when that timeout aborts it. An exception reaching the handler is reported through
        // reportError. A present result goes to reportSuccess, while a dry run returns an empty
        // Optional from storeOrDryRun and gets neither report.
        runWithHandler(
            () -> runWithTimeout(
                () -> {
                    CacheClientFactory contentCache = Spans.trace("StoreCommand.getContentCache", () -> createClient(consoleLogger));

                    // Check-in has to come before content collection, because every locator
                    // receives the returned flags.
                    ContentFlags features = Spans.trace("StoreCommand.checkIn", () -> contentCache.checkIn(cacheOptions.createCacheFeatures()));
                    // Set straight after check-in, so a failure during collection or upload still
                    // reports the features. A failure before this line leaves it null.
                    cacheFeatures.set(features);

                    ContentRootList content = Spans.trace("StoreCommand.getContent", () -> createContentProvider(features, consoleLogger).provide());

                    return Spans.trace("StoreCommand.store", () -> storeOrDryRun(configured.imageNames, contentCache, content, event, consoleLogger));
                },
                () -> {
                    if (event.shouldCommit()) {
                        event.abortedDueToGlobalTimeout = true;
                    }
                }
            ),
            exception -> Spans.trace("StoreCommand.errorMetrics", () -> {
                if (event.shouldCommit()) {
                    event.errorMessage = exception.getTitle();
                }
                // cacheFeatures.get() is null when the failure happened at or before check-in,
                // which reportError accepts.
                reportError(exception.getTitle(), configured.imageNames, cacheFeatures.get(), event, consoleLogger);
            })
        ).ifPresent(result ->
            Spans.trace("StoreCommand.successMetrics", () -> reportSuccess(result, configured.imageNames, cacheFeatures.get(), event, consoleLogger))
        );
    }

    private ImageNamesHolder configureImages(ConsoleLogger consoleLogger) {
        validateOptions();
        ImageNames imageNames = Spans.trace("StoreCommand.imageNames", () ->
            ImageNames.fromImageName(cacheOptions.imageName, imageNamesDataProvider)
        );
        return new ImageNamesHolder(imageNames);
    }

    private void validateOptions() {
        super.validatedTimeouts()
            .check(cacheOptions.buildValidator(), (clientOptions, storeOptions) -> {})
            .onFailure(failure -> ExitException.usage(failure.message()));
    }

    private Optional<CacheClientFactory.CacheStoreResult> storeOrDryRun(
        ImageNames imageNames,
        CacheClientFactory contentCache, ContentRootList content,
        StoreEvent event, ConsoleLogger consoleLogger
    ) {
        if (cacheOptions.dryRun) {
            reportDryRun(imageNames, content, event, consoleLogger);
            return Optional.empty();
        }

        // Only the lookup name of the first image mapping is used, and getFirst throws if there
        // are no mappings.
        return Optional.of(storeImage(imageNames.imageMappings().getFirst().lookupName(), contentCache, content, consoleLogger));
    }

    private static CacheClientFactory.CacheStoreResult storeImage(
        String imageName,
        CacheClientFactory contentCache, ContentRootList content,
        ConsoleLogger consoleLogger
    ) {
        return contentCache.store(imageName, content);
    }

    private static void reportDryRun(ImageNames imageNames, ContentRootList content, StoreEvent event, ConsoleLogger consoleLogger) {
        // Counts content roots, not files; one root can hold many files that sizeOf walks.
        int artifactsCount = content.roots().size();

        // Example: roots of 10, 30 and 20 bytes give a total of 60, the 30-byte root as the
        // largest and an average of 20.0.
        ArtifactSizeSummary artifactSizes = ArtifactSizeSummary.from(content);

        consoleLogger.infoBoldFormat(
            """
            
            Store dry-run completed:
            - entries for upload discovered: %s
            - size of artifacts:
                - total: %s
                - max: %s (%s)
                - average: %s""".stripIndent(),
            artifactsCount,
            StorageSize.ofBytes(artifactSizes.totalSize()),
            StorageSize.ofBytes(artifactSizes.largest().size()),
            artifactSizes.largest().path(),
            StorageSize.ofBytes(Math.round(artifactSizes.averageSize()))
        );

        if (event.shouldCommit()) {
            // Only the dry-run flag and image names are recorded here; the count and size fields
            // stay unset.
            event.dryRun = true;
            recordImageNames(event, imageNames);
        }
    }

    private void reportSuccess(CacheClientFactory.CacheStoreResult result, ImageNames imageNames, ContentFlags cacheFeatures, StoreEvent event, ConsoleLogger consoleLogger) {
        StoreOperationMetrics metrics = StoreOperationMetrics.cacheMetricsForSuccess(result, cacheFeatures, context.environment);
        writeMetrics(consoleLogger, metrics);
        printSummary(consoleLogger, metrics);
        commitMetrics(imageNames, event, metrics);
    }

    private void reportError(String stopExceptionTitle, ImageNames imageNames, @Nullable ContentFlags cacheFeatures, StoreEvent event, ConsoleLogger consoleLogger) {
        StoreOperationMetrics metrics = StoreOperationMetrics.cacheMetricsForError(stopExceptionTitle, cacheFeatures);
        writeMetrics(consoleLogger, metrics);
        printSummary(consoleLogger, metrics);
        commitMetrics(imageNames, event, metrics);
    }

    private void writeMetrics(ConsoleLogger consoleLogger, StoreOperationMetrics metrics) {
        new CacheMetricsWriter(consoleLogger).writeStoreMetrics(metrics, serverOptions.cacheMetricsFile);
    }

    private static void printSummary(ConsoleLogger consoleLogger, StoreOperationMetrics metrics) {
        StorageSize totalSize = StorageSize.ofBytes(metrics.storedArtifactSizeInBytes());
        StorageSize existingSize = StorageSize.ofBytes(metrics.existingArtifactsBytes());
        // The duration is clamped to at least 1 ms, so 0 ms prints as 0.0s. For example, 1234 ms
        // becomes 1.234 and prints as 1.2s.
        double seconds = Math.max(metrics.wallClockDurationInMillis(), 1L) / 1000d;
        // The streams are flattened in order into one argument array that must match the
        // placeholders. Each formatCount or formatCountPlural call fills one "%s %s" pair, and
        // each warning stream fills the trailing %s. A new line in the template needs its streams
        // at the same position.
        consoleLogger.infoBoldFormat(
            """
            
            Store completed with %s cache %s in %.1fs (%s uploaded, %s already present):
            - %s %s tried to be stored to the cache:
              - %s %s successfully stored
              - %s %s failed to be stored%s
            - %s cache %s tried to be stored to the cache:
              - %s %s successfully stored
              - %s %s already present in the cache
              - %s %s failed to be stored%s""".stripIndent(),
            Stream.of(
                formatCount(metrics.operationsCount(), "operation"),
                Stream.of(seconds, totalSize, existingSize),
                formatCountPlural(metrics.imagesCount(), "image was", "images were"),
                formatCountPlural(metrics.storedImagesCount(), "image was", "images were"),
                formatCount(metrics.failedImagesCount(), "image"),
                Stream.of(metrics.failedImagesCount() > 0 ? " ⚠️" : ""),
                formatCountPlural(metrics.artifactsCount(), "entry was", "entries were"),
                formatCountPlural(metrics.storedArtifactsCount(), "entry was", "entries were"),
                formatCountPlural(metrics.existingArtifactsCount(), "entry was", "entries were"),
                formatCountPlural(metrics.failedArtifactsCount(), "entry", "entries"),
                Stream.of(metrics.failedArtifactsCount() > 0 ? " ⚠️" : "")
            ).flatMap(stream -> stream).toArray()
        );
    }

    private static void commitMetrics(ImageNames imageNames, StoreEvent event, StoreOperationMetrics metrics) {
        // Event fields are written only when the event will commit, but maybeCommitMetricsEvents
        // below runs either way.
        if (event.shouldCommit()) {
            event.storedCount = metrics.storedArtifactsCount();
            event.storedData = metrics.storedArtifactSizeInBytes();
            event.existingCount = metrics.existingArtifactsCount();
            event.existingData = metrics.existingArtifactsBytes();
            event.failedCount = metrics.failedArtifactsCount();
            // Set to false explicitly, in contrast to reportDryRun, which sets it to true.
            event.dryRun = false;
            recordImageNames(event, imageNames);
        }
        metrics.maybeCommitMetricsEvents();
    }

    private ContentProvider createContentProvider(ContentFlags cacheFeatures, ConsoleLogger consoleLogger) {
        // Autodetected locations are computed once and shared by all five locators.
        AutodetectOptions.CacheLocations cacheLocations = autodetectOptions.detect(context, consoleLogger);
        // Each locator returns a list, which may be empty for a tool that is not found. The lists
        // are flattened into one provider list.
        var contentProviders = Stream.of(
            gradleOptions.locate(consoleLogger, context.environment, cacheFeatures, cacheLocations),
            mavenOptions.locate(consoleLogger, context.environment, cacheFeatures, cacheLocations),
            npmOptions.locate(consoleLogger, context.environment, cacheFeatures, cacheLocations),
            pipOptions.locate(consoleLogger, context.environment, cacheFeatures, cacheLocations),
            sonarOptions.locate(consoleLogger, context.environment, cacheFeatures, cacheLocations)
        ).flatMap(List::stream).toList();
        // With no tool content at all, the command fails here before any upload is attempted.
        if (contentProviders.isEmpty()) {
            throw CommandException.noContentConfigured();
        }
        return new CompositeContentProvider(contentProviders);
    }

    private static void recordImageNames(StoreEvent event, ImageNames imageNames) {
        // Null when no image name came from the command line; the same holds for generated names
        // on the next line.
        event.cliArgsImageName = imageNames.cliImageNames().stream().findFirst().orElse(null);
        event.generatedImageName = imageNames.generatedImageNames().stream().findFirst().orElse(null);
        // Both the actual name and the lookup name come from the first mapping, the same one
        // storeOrDryRun uses for the upload.
        event.rawUsedImageName = imageNames.imageMappings().getFirst().actualName();
        event.usedImageName = imageNames.imageMappings().getFirst().lookupName();
    }

    private record ArtifactFile(Path path, long size) {

        static ArtifactFile fromElement(ContentWalker elem) {
            // The full path is the element's content root resolved with its relative path, and it
            // is the path shown as the largest entry in the dry-run report.
            Path path = elem.contentRoot().path().resolve(elem.relativePath());
            long size = sizeOf(elem);
            return new ArtifactFile(path, size);
        }

        // Sums the sizes of the regular files visited by the element
        private static long sizeOf(ContentWalker elem) {
            // An AtomicLong is used because the walk lambda cannot reassign a local. Entries that
            // are not regular files, such as directories, add nothing. An IOException from
            // Files.size is rethrown unchecked through Exceptions.callUnchecked and stops the
            // summary.
            AtomicLong size = new AtomicLong();
            elem.walk(path ->
                size.getAndUpdate(sizeSoFar ->
                    Files.isRegularFile(path)
                        ? sizeSoFar + Exceptions.callUnchecked(() -> Files.size(path))
                        : sizeSoFar
                )
            );
            return size.get();
        }
    }

    private record ImageNamesHolder(ImageNames imageNames) {
    }

    private record ArtifactSizeSummary(long totalSize, ArtifactFile largest, double averageSize) {

        static ArtifactSizeSummary from(ContentRootList content) {
            // teeing computes the largest file and the sum and average statistics in one pass over
            // the roots.
            return content.roots().stream()
                .map(ArtifactFile::fromElement)
                .collect(Collectors.teeing(
                    Collectors.maxBy(Comparator.comparingLong(ArtifactFile::size)),
                    Collectors.summarizingLong(ArtifactFile::size),
                    (largest, stats) -> new ArtifactSizeSummary(stats.getSum(), largest.orElseGet(() -> new ArtifactFile(Path.of(""), 0)), stats.getAverage())
                ));
        }
    }
}
