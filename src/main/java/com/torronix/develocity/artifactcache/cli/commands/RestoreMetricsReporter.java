/*
 * Builds a Properties table of restore metrics, or of an error report, and writes it into every
 * tool content root held by the merger registry. reportMetrics and reportError each build their
 * own properties and pass them to dispatchWriters. Both share the context keys added by
 * fillContext; success reports add per-cache figures, and error reports add a title and cache
 * tags. dispatchWriters creates one InjectionScriptWriter subclass per tool root type and skips
 * workspace roots. Each writer stores metrics.properties under its root and then, only if that
 * worked, a tool-specific script; writeAll logs failures in either step rather than throwing them.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.commands.CacheMetrics.RestoreEntryMetrics;
import com.torronix.develocity.artifactcache.cli.commands.CacheMetrics.RestoreOperationMetrics;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.cli.ImageNames;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;
import com.torronix.develocity.artifactcache.obfuscated.restore.ContentMergerRegistry;
import com.torronix.develocity.artifactcache.obfuscated.restore.PathSeparators;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;
import com.torronix.develocity.artifactcache.obfuscated.time.DurationFormatter;
import com.torronix.enterprise.java.storage.StorageSize;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The only state is the logger. Each report call builds a fresh Properties and new writer objects,
 * so separate calls share no data.
 */
class RestoreMetricsReporter {

    /**
     * Context keys and artifact cache metric keys both start with this prefix, so the download
     * size is stored as "Artifact Cache: Restore download size".
     */
    private static final String artifactCachePrefix = "Artifact Cache: ";

    // global/context metrics

    private static final String errorTitleKey = artifactCachePrefix + "Error";
    /**
     * fillContext writes these context keys for success and error reports alike.
     */
    private static final String cliVersionKey = artifactCachePrefix + "CLI app version";
    private static final String edgeKey = artifactCachePrefix + "Edge";
    private static final String imageNameCandidatesKey = artifactCachePrefix + "Image name candidates";
    private static final String imageNameKey = artifactCachePrefix + "Image name";
    /**
     * Holds the image name after mapToActualName, while imageNameKey holds the name exactly as the
     * context gives it.
     */
    private static final String plainImageNameKey = artifactCachePrefix + "Plain image name";
    private static final String imageRefreshedKey = artifactCachePrefix + "Image refreshed";
    private static final String restoreDurationKey = artifactCachePrefix + "Restore wall-clock duration";

    // cache-specific metrics

    private static final String artifactCacheTag = "ARTIFACT_CACHE";
    /**
     * Same value as artifactCachePrefix, so artifact cache figures and context keys share one key
     * namespace.
     */
    private static final String artifactCacheMetricsPrefix = artifactCachePrefix;
    /**
     * Tag keys are stored with an empty value; only their presence tells a reader which cache took
     * part.
     */
    private static final String setupCacheTag = "SETUP_CACHE";
    private static final String setupCachePrefix = "Setup Cache: ";

    // common cache metrics

    private static final String downloadSizeKey = "Restore download size";
    /**
     * The common keys are suffixes joined to a cache prefix in putCacheMetrics, e.g. "Setup Cache:
     * Restore serial time".
     */
    private static final String serialTimeKey = "Restore serial time";
    private static final String restoredArtifactsKey = "Restored artifacts";
    private static final String missingArtifactsKey = "Missing artifacts";
    private static final String failedArtifactsKey = "Failed artifacts";

    /**
     * Passed on to every writer, which logs stored files, deletions and write failures through it.
     */
    private final ConsoleLogger logger;

    RestoreMetricsReporter(ConsoleLogger logger) {
        this.logger = logger;
    }

    /**
     * Builds the success properties and writes them into each content root in the registry.
     */
    void reportMetrics(
        RestoreOperationMetrics metrics,
        RestoreCommand.RestoreContext context,
        ContentMergerRegistry mergerRegistry
    ) {
        Properties props = buildMetrics(metrics, context);
        dispatchWriters(props, context, mergerRegistry);
    }

    /**
     * A null cacheFeatures means neither cache tag is written, so the error report carries only
     * the context keys and the title.
     */
    void reportError(
        String errorTitle,
        @Nullable ContentFlags cacheFeatures,
        RestoreCommand.RestoreContext context,
        ContentMergerRegistry mergerRegistry
    ) {
        Properties props = buildErrorProperties(errorTitle, cacheFeatures, context);
        dispatchWriters(props, context, mergerRegistry);
    }

    /**
     * Every writer gets the same props instance. writeAll catches its own failures, so a failed
     * write in one root does not stop later roots.
     */
    private void dispatchWriters(
        Properties props,
        RestoreCommand.RestoreContext context,
        ContentMergerRegistry mergerRegistry
    ) {
        mergerRegistry.getMergers().forEach((rootType, merger) -> {
            // Every file a writer creates is resolved under this root path.
            Path contentRootPath = merger.getContentRoot().path();
            switch (rootType) {
                case RootType.ToolRootType toolType -> {
                    switch (toolType) {
                        case GRADLE_USER_HOME -> new InjectionScriptWriter.GradleScriptWriter(contentRootPath, logger).writeAll(props);
                        case SONAR -> new InjectionScriptWriter.SonarScriptWriter(contentRootPath, logger).writeAll(props);
                        case MAVEN_M2 -> new InjectionScriptWriter.MavenScriptWriter(contentRootPath, logger).writeAll(props);
                        case NPM_CACHE -> new InjectionScriptWriter.NpmScriptWriter(contentRootPath, logger).writeAll(props);
                        case PIP_CACHE -> new InjectionScriptWriter.PipScriptWriter(contentRootPath, logger).writeAll(props);
                    }
                }
                // Workspace roots get no metrics file and no script.
                case RootType.WorkspaceRootType workspaceType -> {
                    // don't do anything here
                }
            }
        });
    }

    /**
     * The wall-clock duration is always set. A cache's block of keys is added only when its
     * metrics are non-null, so a restore that used just the setup cache has no "Artifact Cache:
     * Restore download size" key.
     */
    private static Properties buildMetrics(RestoreOperationMetrics operationMetrics, RestoreCommand.RestoreContext context) {
        Properties props = new Properties();
        fillContext(context, props);
        props.put(restoreDurationKey, formatDuration(operationMetrics.wallClockDurationInMillis()));
        RestoreEntryMetrics artifactCacheMetrics = operationMetrics.artifactCacheMetrics();
        if (artifactCacheMetrics != null) {
            putCacheMetrics(artifactCacheMetrics, artifactCacheTag, artifactCacheMetricsPrefix, props);
        }
        RestoreEntryMetrics setupCacheMetrics = operationMetrics.setupCacheMetrics();
        if (setupCacheMetrics != null) {
            putCacheMetrics(setupCacheMetrics, setupCacheTag, setupCachePrefix, props);
        }
        return props;
    }

    /**
     * Unlike buildMetrics, this adds no duration or counts: only the context, the error title and
     * a tag for each enabled cache.
     */
    private static Properties buildErrorProperties(String errorTitle, @Nullable ContentFlags cacheFeatures, RestoreCommand.RestoreContext context) {
        Properties props = new Properties();

        fillContext(context, props);
        props.put(errorTitleKey, errorTitle);
        if (cacheFeatures != null) {
            if (cacheFeatures.artifactCacheEnabled()) {
                props.put(artifactCacheTag, "");
            }
            if (cacheFeatures.setupCacheEnabled()) {
                props.put(setupCacheTag, "");
            }
        }

        return props;
    }

    /**
     * Missing CLI version or edge is written as "unknown", but image keys are simply left out when
     * their Optional is empty. With mappings whose lookup names are a and b, the candidates value
     * is "a, b"; with no mappings it is an empty string.
     */
    private static void fillContext(RestoreCommand.RestoreContext context, Properties props) {
        // Both image keys come from context.imageName(): this one after mapping, the one set below
        // unchanged.
        Optional<String> contextImageName = context.imageName()
            .map(imageName -> context.imageNames().mapToActualName(imageName));
        String imageNameCandidates =
            context.imageNames().imageMappings().stream()
                .map(ImageNames.ImageMapping::lookupName)
                .collect(Collectors.joining(", "));
        props.put(cliVersionKey, context.cliVersion().orElse("unknown"));
        props.put(edgeKey, context.edgeLocation().map(edgeLocation -> edgeLocation.edge().getLocationName()).orElse("unknown"));
        props.put(imageNameCandidatesKey, imageNameCandidates);
        contextImageName.ifPresent(imageName -> props.put(plainImageNameKey, imageName));
        context.imageName().ifPresent(imageName -> props.put(imageNameKey, imageName));
        // The refreshed value is stored as given, with no formatting.
        context.imageRefreshed().ifPresent(imageName -> {
            props.put(imageRefreshedKey, imageName);
        });
    }

    /**
     * Writes the presence tag first, then five keys under the given prefix, which turns a cache's
     * raw numbers into display strings.
     */
    private static void putCacheMetrics(RestoreEntryMetrics cacheMetrics, String cacheTag, String prefix, Properties props) {
        props.put(cacheTag, "");
        // The byte count becomes a human-readable size via StorageSize.toDisplayString.
        props.put(prefix + downloadSizeKey, formatSize(cacheMetrics.restoredArtifactsSizeInBytes()));
        props.put(prefix + serialTimeKey, formatDuration(cacheMetrics.serialDurationInMillis()));
        props.put(prefix + restoredArtifactsKey, formatCount(cacheMetrics.restoredArtifactsCount()));
        props.put(prefix + missingArtifactsKey, formatCount(cacheMetrics.notFoundArtifactsCount()));
        props.put(prefix + failedArtifactsKey, formatCount(cacheMetrics.failedArtifactsCount()));
    }

    private static String formatSize(long sizeInBytes) {
        return StorageSize.ofBytes(sizeInBytes).toDisplayString();
    }

    private static String formatDuration(long durationInMillis) {
        return DurationFormatter.format(Duration.ofMillis(durationInMillis));
    }

    /**
     * Counts are plain decimal text, so zero missing artifacts is written as "0".
     */
    private static String formatCount(long count) {
        return String.valueOf(count);
    }

    /**
     * Responsible for writing files into consumer-visible positions inside our content roots.
     */
    abstract static class InjectionScriptWriter {

        /**
         * The content root; the metrics file and any script are resolved below it.
         */
        final Path basePath;
        final ConsoleLogger logger;

        InjectionScriptWriter(Path basePath, ConsoleLogger logger) {
            this.basePath = basePath;
            this.logger = logger;
        }

        /**
         * The two steps run in separate try blocks. If the metrics file fails, propsPath stays
         * empty and the script is skipped. Throwable is caught, so nothing escapes to
         * dispatchWriters.
         */
        void writeAll(Properties props) {
            Optional<Path> propsPath = Optional.empty();
            try {
                propsPath = Optional.of(writeMetricsFile(props));
            } catch (Throwable t) {
                logger.errorWithCause("Failed to write metrics properties file", t);
            }

            try {
                propsPath.ifPresent(this::writeInjectionScript);
            } catch (Throwable t) {
                logger.errorWithCause("Failed to write injection script", t);
            }
        }

        /**
         * Write into consumer-visible position according to tool specification.
         * This can throw.
         */
        abstract void writeInjectionScript(Path metricsFile);

        /**
         * The file lands at .develocity/artifact-cache/restore/metrics.properties under the root.
         * Any older copy is deleted first, with a warning logged, before the new one is stored.
         */
        Path writeMetricsFile(Properties props) {
            Path targetMetricsFolderPath = basePath.resolve(".develocity").resolve("artifact-cache").resolve("restore");
            createDirectory(targetMetricsFolderPath);
            Path targetMetricsFilePath = targetMetricsFolderPath.resolve("metrics.properties");
            deleteExistingFile(targetMetricsFilePath);
            storeProperties(props, targetMetricsFilePath);
            return targetMetricsFilePath;
        }

        /**
         * createDirectories creates missing parents and does not fail when the folder already
         * exists. The lambda may throw IOException, so it goes through Exceptions.callUnchecked
         * and this method declares none.
         */
        static void createDirectory(Path targetMetricsFolderPath) {
            Exceptions.callUnchecked(() -> Files.createDirectories(targetMetricsFolderPath));
        }

        void storeProperties(Properties props, Path targetMetricsFilePath) {
            Exceptions.runUnchecked(() -> {
                // try-with-resources closes the stream even when store throws. Properties.store
                // writes ISO 8859-1 text with a comment line and a timestamp line, and it escapes
                // spaces and colons in keys, so "Artifact Cache: Error" is stored as Artifact\
                // Cache\:\ Error.
                try (FileOutputStream os = new FileOutputStream(targetMetricsFilePath.toFile())) {
                    props.store(
                        os,
                        "Generated restore metrics");
                    logger.print(String.format("Stored properties file at %s", targetMetricsFilePath));
                }
            });
        }

        /**
         * The name is looked up from the classpath root through the class loader. A missing
         * resource makes getResourceAsStream return null, which is turned into a RuntimeException
         * naming the resource. The content is decoded as UTF-8.
         */
        static String readResource(String resourceName) {
            return Exceptions.callUnchecked(() -> {
                try (InputStream is = InjectionScriptWriter.class.getClassLoader().getResourceAsStream(resourceName)) {
                    if (is == null) {
                        throw new RuntimeException(String.format("Resource '%s' not found", resourceName));
                    }
                    return new String(is.readAllBytes(), StandardCharsets.UTF_8);
                }
            });
        }

        /**
         * CREATE_NEW fails when the target already exists, which is why every caller runs
         * deleteExistingFile first.
         */
        void writeFile(String contents, Path targetPath) {
            Exceptions.runUnchecked(() -> {
                Files.writeString(targetPath, contents, StandardOpenOption.CREATE_NEW);
                logger.print(String.format("Stored file at %s", targetPath));
            });
        }

        /**
         * deleteIfExists returns true only when a file was actually removed, so the warning
         * appears only when an earlier file was replaced.
         */
        void deleteExistingFile(Path targetPath) {
            if (Exceptions.callUnchecked(() -> Files.deleteIfExists(targetPath))) {
                logger.warnFormat("Deleting existing file at %s", targetPath);
            }
        }

        /**
         * Writes a script into init.d under the GRADLE_USER_HOME root, the folder Gradle scans for
         * init scripts on every build.
         */
        static class GradleScriptWriter extends InjectionScriptWriter {

            GradleScriptWriter(Path basePath, ConsoleLogger logger) {
                super(basePath, logger);
            }

            @Override
            void writeInjectionScript(Path metricsFile) {
                // The resource is read before any folder is created, so a missing resource leaves
                // nothing behind in init.d.
                String scriptContents = readResource("gradle-inject-restore-metrics.gradle");

                Path initScriptFolderPath = basePath.resolve("init.d");
                createDirectory(initScriptFolderPath);
                Path initScriptFilePath = initScriptFolderPath.resolve("develocity-inject-restore-metrics.gradle");
                deleteExistingFile(initScriptFilePath);
                writeFile(scriptContents, initScriptFilePath);
            }
        }

        static class MavenScriptWriter extends InjectionScriptWriter {

            /**
             * Placeholder in the bundled script that is replaced with the M2 root path.
             */
            private static final Pattern baseDirPattern = Pattern.compile("__M2_BASE_DIR__");

            MavenScriptWriter(Path basePath, ConsoleLogger logger) {
                super(basePath, logger);
            }

            @Override
            void writeInjectionScript(Path metricsFile) {
                String rawScriptContents = readResource("maven-inject-restore-metrics.groovy");
                // The base path is first converted by PathSeparators.toUnixSeparators.
                // quoteReplacement is needed because replaceAll would otherwise treat '$' and '\'
                // in the path as group references and escapes.
                String scriptContents = baseDirPattern.matcher(rawScriptContents).replaceAll(Matcher.quoteReplacement(PathSeparators.toUnixSeparators(basePath)));

                // The script goes to .develocity/custom-user-data under the MAVEN_M2 root, next to
                // the metrics folder.
                Path targetPath = basePath.resolve(".develocity").resolve("custom-user-data");
                createDirectory(targetPath);
                Path targetFilePath = targetPath.resolve("DevelocityInjectRestoreMetrics.groovy");
                deleteExistingFile(targetFilePath);
                writeFile(scriptContents, targetFilePath);
            }

        }

        /**
         * NPM_CACHE roots receive only metrics.properties; writeAll still stores it before calling
         * this empty override.
         */
        static class NpmScriptWriter extends InjectionScriptWriter {

            NpmScriptWriter(Path basePath, ConsoleLogger logger) {
                super(basePath, logger);
            }

            @Override
            void writeInjectionScript(Path metricsFile) {
                // no injection script for this tool
            }
        }

        /**
         * PIP_CACHE roots likewise receive only the metrics file.
         */
        static class PipScriptWriter extends InjectionScriptWriter {

            PipScriptWriter(Path basePath, ConsoleLogger logger) {
                super(basePath, logger);
            }

            @Override
            void writeInjectionScript(Path metricsFile) {
                // no injection script for this tool
            }
        }

        /**
         * SONAR roots likewise receive only the metrics file.
         */
        static class SonarScriptWriter extends InjectionScriptWriter {

            SonarScriptWriter(Path basePath, ConsoleLogger logger) {
                super(basePath, logger);
            }

            @Override
            void writeInjectionScript(Path metricsFile) {
                // no injection script for this tool
            }
        }

    }

}
