/*
 * Gathers the store command's options and turns them into content providers, one locator per
 * supported tool. The outer class holds the top-level flags. It checks that an image name can be
 * found, converts the flags to ContentFlags, and records raw option values in StoreOptions. Each
 * HomeLocator subclass binds one tool's path options. Its locate method chooses between the
 * explicit path and the autodetected CacheLocations, checks the directories and the enabled
 * caches, and logs what it stores or skips. Gradle and Maven have their own logic; npm, pip and
 * Sonar share resolveContent.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.cli.AutodetectOptions.CacheLocations;
import com.torronix.develocity.artifactcache.obfuscated.definitions.MavenRepositoryContent;
import com.torronix.develocity.artifactcache.obfuscated.definitions.NpmCacheDefinition;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PipCacheDefinition;
import com.torronix.develocity.artifactcache.obfuscated.definitions.SonarCacheDefinition;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.definitions.GradleUserHomeContent;
import com.torronix.develocity.artifactcache.obfuscated.definitions.WorkspaceContent;
import com.torronix.develocity.artifactcache.obfuscated.events.StoreOptions;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import picocli.CommandLine;

/**
 * Picocli writes the top-level options into the public fields. The booleans default to false, so
 * both caches and journal cleanup are on unless disabled, and snapshots are off unless requested.
 */
public class StoreCacheOptions {

    /**
     * When null, the name has to come from CI detection. buildValidator fails if neither source is
     * available.
     */
    @CommandLine.Option(names = "--image-name", paramLabel = "<name>", description = "Name to use when storing this Artifact and Setup cache image (if absent, an image name will be generated automatically for supported CI providers)")
    @Nullable
    public String imageName;
    /**
     * Copied into StoreOptions by persist. No other code in this class reads it.
     */
    @CommandLine.Option(names = "--dry-run", description = "If set, displays statistics about discovered artifacts that would have been uploaded to Develocity if the feature had been used.")
    public boolean dryRun;
    @CommandLine.Option(names = "--disable-artifact-cache", description = "Disable storing to the Artifact Cache.")
    public boolean disableArtifactCache;
    @CommandLine.Option(names = "--disable-setup-cache", description = "Disable storing to the Setup Cache.")
    public boolean disableSetupCache;
    /**
     * Hidden from help output. createCacheFeatures inverts it into the journal-cleanup flag, and
     * persist does not record it.
     */
    @CommandLine.Option(names = "--disable-file-journal-cleanup", description = "If set, disabled the use of file-based journal cleanup for Gradle.", hidden = true)
    public boolean disableFileJournalCleanup;
    /**
     * Passed on through ContentFlags. Among the locators here, only the Maven one reads it by
     * name, handing it to MavenRepositoryContent.
     */
    @CommandLine.Option(names = "--include-snapshot-dependencies", description = "Include SNAPSHOT dependencies in the stored image. Requires the file journal to be present; otherwise snapshots are excluded and a warning is logged.")
    public boolean includeSnapshotDependencies;

    /**
     * Supplies the CI-derived names. Within this class, only buildValidator consults it.
     */
    private final ImageNamesDataProvider imageNamesProvider;

    public StoreCacheOptions(ImageNamesDataProvider imageNamesDataProvider) {
        this.imageNamesProvider = imageNamesDataProvider;
    }

    /**
     * Runs two checks. The first needs an image name from the option or from CI detection; for
     * example, no --image-name and neither GITHUB_ACTIONS nor GITLAB_CI set to "true" fails it
     * with the message below. The second includes the CI data's own validation under the name
     * imageNamesData.
     */
    public Validator<StoreCacheOptions> buildValidator() {
        return Validator.of(this)
                .check(command -> this.imageName != null || this.imageNamesProvider.imageNamesData() != null, command -> "No --image-name has been provided, and no CI provider has been detected")
                .nested(command -> this.imageNamesProvider.imageNamesData(), "imageNamesData", nested -> nested.include(Objects.requireNonNull(this.imageNamesProvider.imageNamesData()).validation(), (t, u) -> {}));
    }

    public ContentFlags createCacheFeatures() {
        // Positional booleans in the order artifact cache, setup cache, journal cleanup,
        // snapshots. Swapping two arguments still compiles. The first three invert their
        // --disable-* options, so they are on unless disabled.
        return new ContentFlags(
                !this.disableArtifactCache,
                !this.disableSetupCache,
                !this.disableFileJournalCleanup,
                includeSnapshotDependencies
        );
    }

    /**
     * The locators are read for their picocli-bound fields. They must be the instances picocli
     * filled in, or every home is recorded as null.
     */
    public void persist(
            StoreCacheOptions.GradleHomeLocator gradleOptions,
            StoreCacheOptions.MavenHomeLocator mavenOptions,
            StoreCacheOptions.NpmHomeLocator npmOptions,
            StoreCacheOptions.PipHomeLocator pipOptions,
            StoreCacheOptions.SonarHomeLocator sonarOptions
    ) {
        StoreOptions storeOptions = new StoreOptions();
        // Every field is assigned only inside this branch, so when shouldCommit() is false nothing
        // from this command reaches the store options.
        if (storeOptions.shouldCommit()) {
            storeOptions.dryRun = this.dryRun;
            storeOptions.imageName = this.imageName;
            // Cache flags are stored as enabled values, the inverse of the options, matching
            // createCacheFeatures.
            storeOptions.artifactCacheEnabled = !this.disableArtifactCache;
            storeOptions.setupCacheEnabled = !this.disableSetupCache;

            // The raw option values are stored, not the paths from resolvePath. A relative
            // --gradle-home stays relative here, and an absent option is stored as null rather
            // than the text "null".
            storeOptions.gradleHome = gradleOptions.gradleHome == null ? null : gradleOptions.gradleHome.toString();
            storeOptions.mavenHome = mavenOptions.mavenHome == null ? null : mavenOptions.mavenHome.toString();
            // Only an explicit --maven-repository is stored. The '<--maven-home>/repository'
            // default is derived at locate time and leaves this null.
            storeOptions.mavenRepository = mavenOptions.mavenRepository == null ? null : mavenOptions.mavenRepository.toString();
            storeOptions.npmHome = npmOptions.npmHome == null ? null : npmOptions.npmHome.toString();
            storeOptions.pipHome = pipOptions.pipHome == null ? null : pipOptions.pipHome.toString();
            storeOptions.sonarHome = sonarOptions.sonarHome == null ? null : sonarOptions.sonarHome.toString();

            storeOptions.includeSnapshotDependencies = this.includeSnapshotDependencies;
            // Called last, so every value is assigned before the options are committed.
            storeOptions.commit();
        }
    }

    /**
     * Base for the per-tool options. Each subclass holds its picocli-bound home path and turns it,
     * or an autodetected location, into content providers. currentDir anchors relative option
     * values.
     */
    public abstract static class HomeLocator {
        /**
         * Fixed at construction. Every relative option value of this locator resolves against it.
         */
        private final Path currentDir;

        HomeLocator(Path currentDir) {
            this.currentDir = currentDir;
        }

        // Relative paths are resolved against the current directory
        Optional<Path> resolvePath(@Nullable Path path) {
            // An absent option maps to empty, which the locators treat as a request to use the
            // autodetected location.
            if (path == null) {
                return Optional.empty();
            }
            // With current directory /work, "cache" becomes /work/cache and "/opt/cache" is kept.
            // The path is neither normalized nor checked for existence here; locate does the
            // directory check.
            return Optional.of(path.isAbsolute() ? path : currentDir.resolve(path));
        }

        /**
         * Returns this tool's providers, possibly none. Missing directories and disabled caches
         * are logged and produce an empty list, not an exception. Only the Gradle locator reads
         * env.
         */
        public abstract List<ContentProvider> locate(
                ConsoleLogger consoleLogger,
                Map<String, String> env,
                ContentFlags cacheFeatures,
                CacheLocations autodetectResult
        );

        /**
         * Shared rule for tools with a single directory: an explicit home wins and the
         * autodetected one is not consulted. A missing explicit directory is a warning; a missing
         * autodetected one only gets an informational line. The result holds at most one provider,
         * and an empty list means the tool is skipped.
         */
        List<ContentProvider> resolveContent(
                Optional<Path> explicitHome,
                Supplier<Optional<Path>> autodetectedHome,
                RootType.ToolRootType contentRootType,
                String optionName,
                ConsoleLogger consoleLogger,
                ContentFlags cacheFeatures,
                Function<Path, ContentProvider> locatorFactory
        ) {
            if (explicitHome.isEmpty()) {
                // The supplier is called only on this branch, so autodetection for a tool is not
                // consulted when its option is given.
                return autodetectedHome.get()
                        .filter(path -> {
                            // The directory check precedes the Artifact Cache check, so a missing
                            // directory is reported with printFormat and no cache warning follows.
                            if (!Files.isDirectory(path)) {
                                consoleLogger.printFormat("Skipping %s content, directory does not exist: %s", contentRootType.getDisplayName(), path);
                                return false;
                            }
                            return true;
                        })
                        .filter(path -> {
                            // Every tool using this rule needs the Artifact Cache; the Setup Cache
                            // alone is not enough.
                            if (!cacheFeatures.artifactCacheEnabled()) {
                                consoleLogger.warn(contentRootType.getToolName() + " content requires the Artifact Cache to be enabled, skipping " + contentRootType.getToolName() + " content.");
                                return false;
                            }
                            return true;
                        })
                        .map(path -> {
                            consoleLogger.printFormat("Storing %s content from %s", contentRootType.getDisplayName(), path);
                            // The factory runs only after both checks pass, so a skipped tool
                            // never gets a provider object.
                            return List.<ContentProvider>of(locatorFactory.apply(path));
                        })
                        .orElseGet(List::of);
            }
            // Explicit path: the directory check comes first, then the Artifact Cache check, in
            // the same order as the autodetected branch. A missing directory here is a warning
            // that names the option.
            Path path = explicitHome.get();
            if (!Files.isDirectory(path)) {
                consoleLogger.warnFormat("The provided '" + optionName + "' directory does not exist, skipping %s content: %s", contentRootType.getDisplayName(), path);
                return List.of();
            }
            if (!cacheFeatures.artifactCacheEnabled()) {
                consoleLogger.warn(contentRootType.getToolName() + " content requires the Artifact Cache to be enabled, skipping " + contentRootType.getToolName() + " content.");
                return List.of();
            }
            consoleLogger.printFormat("Storing %s content from %s", contentRootType.getDisplayName(), path);
            return List.of(locatorFactory.apply(path));
        }
    }

    /**
     * Differs from the shared single-directory rule in two ways. It accepts either cache being
     * enabled, and it can return two providers.
     */
    public static class GradleHomeLocator extends HomeLocator {

        /**
         * Left null by picocli when the option is absent. persist stores that null, and
         * resolvePath maps it to empty.
         */
        @CommandLine.Option(names = "--gradle-home", paramLabel = "<path>", description = "Location of Gradle User Home directory to store. Will activate Gradle support if provided.")
        @Nullable
        Path gradleHome;

        /**
         * Resolved on every call. The result is the --gradle-home value made absolute, or empty
         * when the option is absent.
         */
        public Optional<Path> getGradleHome() {
            return resolvePath(gradleHome);
        }

        public GradleHomeLocator(Path currentDir) {
            super(currentDir);
        }

        @Override
        public List<ContentProvider> locate(
                ConsoleLogger consoleLogger,
                Map<String, String> env,
                ContentFlags cacheFeatures,
                CacheLocations autodetectResult
        ) {
            // Read before choosing the home so both branches pass the same mask. Map.get gives
            // null when the variable is unset, and that null is passed on as is.
            String includeGradleContent = env.get("DEVELOCITY_ARTIFACT_CACHE_INCLUDE_GRADLE_CONTENT");
            Optional<Path> gradleHome = getGradleHome();
            if (gradleHome.isEmpty()) {
                // Autodetected Gradle homes go through the same directory and cache checks as an
                // explicit one. Only the message level differs: informational here, a warning for
                // --gradle-home.
                return autodetectResult.gradleHome()
                        .filter(path -> {
                            if (!Files.isDirectory(path)) {
                                consoleLogger.printFormat("Skipping %s content, directory does not exist: %s", RootType.ToolRootType.GRADLE_USER_HOME.getDisplayName(), path);
                                return false;
                            }
                            return true;
                        })
                        .filter(path -> {
                            if (cacheFeatures.noCacheEnabled()) {
                                consoleLogger.warn("Gradle content requires at least one cache (Artifact Cache or Setup Cache) to be enabled, skipping Gradle content.");
                                return false;
                            }
                            return true;
                        })
                        .map(path -> {
                            consoleLogger.printFormat("Storing %s content from %s", RootType.ToolRootType.GRADLE_USER_HOME.getDisplayName(), path);
                            return locatorsFor(path, cacheFeatures, includeGradleContent, consoleLogger);
                        })
                        .orElseGet(List::of);
            }
            // --gradle-home was given, so autodetection is skipped even if this path turns out to
            // be missing.
            Path path = gradleHome.get();
            if (!Files.isDirectory(path)) {
                consoleLogger.warnFormat("The provided '--gradle-home' directory does not exist, skipping %s content: %s", RootType.ToolRootType.GRADLE_USER_HOME.getDisplayName(), path);
                return List.of();
            }
            // Gradle content needs either cache. The Maven, npm, pip and Sonar locators need the
            // Artifact Cache specifically.
            if (cacheFeatures.noCacheEnabled()) {
                consoleLogger.warn("Gradle content requires at least one cache (Artifact Cache or Setup Cache) to be enabled, skipping Gradle content.");
                return List.of();
            }
            consoleLogger.printFormat("Storing %s content from %s", RootType.ToolRootType.GRADLE_USER_HOME.getDisplayName(), path);
            return locatorsFor(path, cacheFeatures, includeGradleContent, consoleLogger);
        }

        private static List<ContentProvider> locatorsFor(
                Path home,
                ContentFlags cacheFeatures,
                String includeContentMask,
                ConsoleLogger consoleLogger
        ) {
            GradleUserHomeContent gradleHomeContent = GradleUserHomeContent.create(
                    home,
                    cacheFeatures,
                    includeContentMask,
                    consoleLogger);
            // The Gradle user home content is returned whenever at least one cache is enabled,
            // even when only the Setup Cache is on, and it is given the same flags. Workspace
            // content is added only when the Setup Cache is enabled.
            if (!cacheFeatures.setupCacheEnabled()) {
                return List.of(gradleHomeContent);
            }
            // Both providers are built from the same home directory and returned in a fixed order:
            // Gradle user home content first, then workspace content.
            return List.of(
                    gradleHomeContent,
                    new WorkspaceContent(home, consoleLogger)
            );
        }
    }

    /**
     * Maven needs two directories, the M2 home and the local repository, each either explicit or
     * autodetected. Both must exist before Maven content is stored, and the Artifact Cache must be
     * enabled.
     */
    public static class MavenHomeLocator extends HomeLocator {

        /**
         * Null when absent. A given value also supplies the default repository location through
         * getMavenRepository.
         */
        @CommandLine.Option(names = "--maven-home", paramLabel = "<path>", description = "Location of Maven M2 directory to store. Will activate Maven support if provided.")
        @Nullable
        Path mavenHome;

        /**
         * Null when absent. A given value is resolved on its own and ignores --maven-home.
         */
        @CommandLine.Option(names = "--maven-repository", paramLabel = "<path>", description = "Location of the Maven local repository to store (defaults to '<--maven-home>/repository')")
        @Nullable
        Path mavenRepository;

        public MavenHomeLocator(Path currentDir) {
            super(currentDir);
        }

        Optional<Path> getMavenHome() {
            return resolvePath(mavenHome);
        }

        /**
         * The '<home>/repository' default applies only to an explicit --maven-home. With
         * --maven-home build/m2 and current directory /work this gives /work/build/m2/repository.
         * With no --maven-home it is empty, so locate falls back to the autodetected repository,
         * even when the home was autodetected.
         */
        public Optional<Path> getMavenRepository() {
            return mavenRepository == null
                    ? getMavenHome().map(path -> path.resolve("repository"))
                    : resolvePath(mavenRepository);
        }

        @Override
        public List<ContentProvider> locate(
                ConsoleLogger consoleLogger,
                Map<String, String> env,
                ContentFlags cacheFeatures,
                CacheLocations autodetectResult
        ) {
            Optional<Path> mavenHome  = getMavenHome();
            // A missing explicit home stops here with a warning, and the autodetected home is not
            // tried in its place.
            if (mavenHome.isPresent()) {
                var path = mavenHome.get();
                if (!Files.isDirectory(path)) {
                    consoleLogger.warnFormat("The provided '--maven-home' directory does not exist, skipping %s content: %s", RootType.ToolRootType.MAVEN_M2.getDisplayName(), path);
                    return List.of();
                }
            } else {
                // Autodetection replaces the empty Optional. A missing autodetected directory
                // turns it back to empty, with only an informational line.
                mavenHome = autodetectResult.mavenHome()
                        .filter(path -> {
                            if (!Files.isDirectory(path)) {
                                consoleLogger.printFormat("Skipping %s content, directory does not exist: %s", RootType.ToolRootType.MAVEN_M2.getDisplayName(), path);
                                return false;
                            }
                            return true;
                        });
            }
            // An explicit --maven-repository alone is not enough. Without an explicit or
            // autodetected home that is a directory, no Maven content is stored and the repository
            // is never checked.
            if (mavenHome.isEmpty()) {
                return List.of();
            }
            var path = mavenHome.get();
            // Cases: --maven-home /m alone gives /m/repository; --maven-repository /r gives /r
            // with any home; neither option gives empty, and the autodetected repository is used.
            Optional<Path> mavenRepository = getMavenRepository();
            if (mavenRepository.isPresent()) {
                var repositoryPath = mavenRepository.get();
                // A missing repository, whether from the option or from the '<home>/repository'
                // default, is a warning, like a missing explicit home.
                if (!Files.isDirectory(repositoryPath)) {
                    consoleLogger.warnFormat("The provided '--maven-repository' directory or default location does not exist, skipping %s content: %s", RootType.ToolRootType.MAVEN_REPOSITORY.getDisplayName(), repositoryPath);
                    return List.of();
                }
            } else {
                // Reached when neither --maven-repository nor an explicit --maven-home was given.
                // The autodetected repository is then used as found, without deriving it from the
                // chosen home.
                mavenRepository = autodetectResult.mavenRepository()
                        .filter(repositoryPath -> {
                            if (!Files.isDirectory(repositoryPath)) {
                                consoleLogger.printFormat("Skipping %s content, directory does not exist: %s", RootType.ToolRootType.MAVEN_REPOSITORY.getDisplayName(), repositoryPath);
                                return false;
                            }
                            return true;
                        });
            }
            // An empty result is possible only through autodetection. A missing explicit or
            // default repository has already returned.
            if (mavenRepository.isEmpty()) {
                return List.of();
            }
            var repositoryPath = mavenRepository.get();
            // The Artifact Cache check runs after both directories are verified, so a missing
            // directory is reported in preference to the disabled-cache warning.
            if (!cacheFeatures.artifactCacheEnabled()) {
                consoleLogger.warn( "Maven content requires the Artifact Cache to be enabled, skipping Maven content.");
                return List.of();
            }
            consoleLogger.printFormat("Storing %s content from %s (%s: %s)", RootType.ToolRootType.MAVEN_M2.getDisplayName(), path, RootType.ToolRootType.MAVEN_REPOSITORY.getDisplayName(), repositoryPath);
            // The Maven home and the repository are passed separately, since --maven-repository
            // may point outside the home.
            return List.of(new MavenRepositoryContent(path, repositoryPath, consoleLogger, cacheFeatures.includeSnapshotDependencies()));
        }
    }

    /**
     * Uses the shared single-directory rule with the npm cache root type. Warnings name
     * --npm-home.
     */
    public static class NpmHomeLocator extends HomeLocator {

        /**
         * Null when absent, which sends resolveContent to the autodetected npm home. persist
         * stores it as given.
         */
        @CommandLine.Option(names = "--npm-home", paramLabel = "<path>", description = "Location of the npm cache directory to store. Will activate npm support if provided.")
        @Nullable
        Path npmHome;

        public NpmHomeLocator(Path currentDir) {
            super(currentDir);
        }

        /**
         * Resolved against the current directory on each call. Empty when --npm-home was not
         * given.
         */
        Optional<Path> getNpmHome() {
            return resolvePath(npmHome);
        }

        @Override
        public List<ContentProvider> locate(
                ConsoleLogger consoleLogger,
                Map<String, String> env,
                ContentFlags cacheFeatures,
                CacheLocations autodetectResult
        ) {
            return resolveContent(
                    getNpmHome(),
                    autodetectResult::npmHome,
                    RootType.ToolRootType.NPM_CACHE,
                    "--npm-home",
                    consoleLogger,
                    cacheFeatures,
                    path -> new NpmCacheDefinition(path, consoleLogger)
            );
        }
    }

    /**
     * Uses the shared single-directory rule with the pip cache root type. Warnings name
     * --pip-home.
     */
    public static class PipHomeLocator extends HomeLocator {

        /**
         * Null when absent, which sends resolveContent to the autodetected pip home. persist
         * stores it as given.
         */
        @CommandLine.Option(names = "--pip-home", paramLabel = "<path>", description = "Location of the pip cache directory to store. Will activate pip support if provided.")
        @Nullable
        Path pipHome;

        public PipHomeLocator(Path currentDir) {
            super(currentDir);
        }

        Optional<Path> getPipHome() {
            return resolvePath(pipHome);
        }

        @Override
        public List<ContentProvider> locate(
                ConsoleLogger consoleLogger,
                Map<String, String> env,
                ContentFlags cacheFeatures,
                CacheLocations autodetectResult
        ) {
            return resolveContent(
                    getPipHome(),
                    autodetectResult::pipHome,
                    RootType.ToolRootType.PIP_CACHE,
                    "--pip-home",
                    consoleLogger,
                    cacheFeatures,
                    path -> new PipCacheDefinition(path, consoleLogger)
            );
        }
    }

    /**
     * Uses the shared single-directory rule with the Sonar root type. Warnings name --sonar-home.
     */
    public static class SonarHomeLocator extends HomeLocator {

        /**
         * Null when absent, which sends resolveContent to the autodetected Sonar home. persist
         * stores it as given.
         */
        @CommandLine.Option(names = "--sonar-home", paramLabel = "<path>", description = "Location of the Sonar home directory to store. Will activate Sonar support if provided.")
        @Nullable
        Path sonarHome;

        public SonarHomeLocator(Path currentDir) {
            super(currentDir);
        }

        Optional<Path> getSonarHome() {
            return resolvePath(sonarHome);
        }

        @Override
        public List<ContentProvider> locate(
                ConsoleLogger consoleLogger,
                Map<String, String> env,
                ContentFlags cacheFeatures,
                CacheLocations autodetectResult
        ) {
            return resolveContent(
                    getSonarHome(),
                    autodetectResult::sonarHome,
                    RootType.ToolRootType.SONAR,
                    "--sonar-home",
                    consoleLogger,
                    cacheFeatures,
                    path -> new SonarCacheDefinition(path, consoleLogger)
            );
        }
    }

}
