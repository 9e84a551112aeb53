/*
 * Builds the list of cacheable content roots inside a Gradle user home, choosing which content
 * types to include from a mask or from feature flags. collectContent makes two passes over one
 * result list: first the script-related definitions (Groovy DSL, Kotlin DSL, transforms), then the
 * remaining cache definitions. Between the passes, the cache names found in the first pass's roots
 * become an active version filter, which several cache definitions then apply. When a file journal
 * is opened, journal-based acceptance and path filters also narrow several definitions; without
 * it, definitions are added unfiltered.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.cli.util.CacheDirs;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.gradlehome.ActiveVersionFilter;
import com.torronix.develocity.artifactcache.obfuscated.gradlehome.JournalPathFilter;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootList;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentWalker;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.PathFilterFactory;
import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;
import com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class GradleUserHomeContent extends AbstractContentCollector {

    private final RootLocation rootKey;
    private final EnumSet<GradleContentType> includedContentTypes;
    /**
     * Empty when the file journal feature is off or JournalPathFilter.open returned empty; every
     * journal-based filter below then falls back to accepting all paths.
     */
    private final Optional<JournalPathFilter> contentFilter;
    /**
     * Not final and null until collectContent assigns it between its two passes, so
     * filterByActiveVersions must only run in the second pass; it is empty when there is no
     * journal or the first pass yields no cache names.
     */
    private Optional<ActiveVersionFilter> activeVersionFilter;

    /**
     * An explicit include mask takes precedence over the flags; otherwise all content beats
     * standard content, and with neither flag set only the setup cache types are included.
     */
    public static GradleUserHomeContent create(
        Path gradleUserHome,
        ContentFlags cacheFeatures,
        @Nullable String includeContentMask,
        ConsoleLogger log
    ) {
        // The journal is only opened when the file journal feature is enabled; open itself returns
        // an Optional, so an enabled feature can still yield no filter.
        Optional<JournalPathFilter> contentFilter = cacheFeatures.isFileJournalEnabled()
            ? JournalPathFilter.open(gradleUserHome)
            : Optional.empty();

        if (includeContentMask != null) {
            return new GradleUserHomeContent(gradleUserHome, log, contentFilter, GradleContentType.locate(includeContentMask, log));
        } else if (cacheFeatures.isAllContentEnabled()) {
            return new GradleUserHomeContent(gradleUserHome, log, contentFilter, GradleContentType.getAllCacheTypes());
        } else if (cacheFeatures.isStandardContentEnabled()) {
            return new GradleUserHomeContent(gradleUserHome, log, contentFilter, GradleContentType.getArtifactCacheTypes());
        } else {
            return new GradleUserHomeContent(gradleUserHome, log, contentFilter, GradleContentType.getSetupCacheTypes());
        }
    }


    public GradleUserHomeContent(
            Path gradleUserHome,
            ConsoleLogger log,
            Optional<JournalPathFilter> contentFilter,
            EnumSet<GradleContentType> includedContentTypes
    ) {
        super(RootType.ToolRootType.GRADLE_USER_HOME.getToolName(), log);
        this.rootKey = RootLocation.ofGradleUserHome(gradleUserHome);
        this.contentFilter = contentFilter;
        this.includedContentTypes = includedContentTypes;
    }

    @Override
    protected ContentRootList collectContent() {
        // Both passes share the same exclusions and the same result list, so roots from the second
        // pass are appended after the script roots.
        PathItemMatcher.PathItemMatchers pathItemMatchers = defaultExclusions();
        ContentRootList contentRootList = new ContentRootList(new ArrayList<>());
        searchAll(scriptDefinitions(), contentRootList, pathItemMatchers);
        // The active version filter is derived from the script content roots and used by the cache definitions
        activeVersionFilter = contentFilter.flatMap(jf -> activeVersionFilter(contentRootList.roots()));
        // Must follow the activeVersionFilter assignment: wrapper, generated jars, worker main,
        // notifications, dependency accessors and file hashes all read activeVersionFilter.
        searchAll(cacheDefinitions(), contentRootList, pathItemMatchers);
        return contentRootList;
    }

    @Override
    Map<RootLocation, List<ContentDefinition>> collectDefinitions() {
        // Throws on every call; this collector produces its content through collectContent
        // instead.
        throw new UnsupportedOperationException("We override doFindArtifactCacheContent so this method should not be called.");
    }

    /**
     * Every definition here is filtered by the journal only, never by activeVersionFilter, because
     * activeVersionFilter is derived from these results.
     */
    private Map<RootLocation, List<ContentDefinition>> scriptDefinitions() {
        List<ContentDefinition> contentItems = new ArrayList<>();
        addGroovyDsl(contentItems);
        addKotlinDsl(contentItems);
        addTransforms(contentItems);

        return Map.of(rootKey, contentItems);
    }

    private Map<RootLocation, List<ContentDefinition>> cacheDefinitions() {
        List<ContentDefinition> contentItems = new ArrayList<>();
        addJdks(contentItems);
        addWrapper(contentItems);
        addModulesFiles(contentItems);
        addModulesMetadata(contentItems);
        addModulesResources(contentItems);
        addGeneratedJars(contentItems);
        addWorkerMain(contentItems);
        addNative(contentItems);
        addNotifications(contentItems);
        addDependencyAccessors(contentItems);
        addJars(contentItems);
        addFileHashes(contentItems);
        addBuildCache(contentItems);

        return Map.of(rootKey, contentItems);
    }

    /**
     * Maps each root's relative path through CacheDirs.getCacheName, drops nulls and deduplicates
     * the names into a set; an empty set yields an empty Optional, so filterByActiveVersions then
     * leaves definitions unchanged.
     */
    private static Optional<ActiveVersionFilter> activeVersionFilter(List<ContentWalker> roots) {
        return Optional.of(roots
                        .stream()
                        .map(ContentWalker::relativePath)
                        .map(CacheDirs::getCacheName)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet()))
                .filter(names -> !names.isEmpty())
                .map(ActiveVersionFilter::new);
    }

    private void addJdks(List<ContentDefinition> contentItems) {
        addDefinition(contentItems, GradleContentType.GRADLE_JDKS, "jdks/*/");
    }

    private void addWrapper(List<ContentDefinition> contentItems) {
        // Wrapper distributions are narrowed to active versions and exclude file names ending in
        // .lck.
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_WRAPPER, "wrapper/dists/*/",
            definition -> filterByActiveVersions(definition).withExclusions(filters -> filters.addFileNameSuffixes(".lck")));
    }

    private void addModulesFiles(List<ContentDefinition> contentItems) {
        // Snapshots are excluded before the journal filter is layered on; this check accepts a
        // path when matchesOrHasMatchingChild holds, not only on an exact journal match.
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_MODULES_FILES, "caches/modules-2/files-2.1/*/*/*/", definition -> filterByModuleJournal(definition.excludeSnapshots()));
    }

    private void addModulesMetadata(List<ContentDefinition> contentItems) {
        // Metadata gets no journal or version filter; it skips directories whose names end in
        // -SNAPSHOT and is marked mutable.
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_MODULES_METADATA, "caches/modules-2/metadata-2.*/", definition -> definition.withExclusions(filters -> filters.addDirectoryNameSuffixes("-SNAPSHOT")).withMutableContent());
    }

    private void addModulesResources(List<ContentDefinition> contentItems) {
        addDefinition(contentItems, GradleContentType.GRADLE_MODULES_RESOURCES, "caches/modules-2/resources-2.1/");
    }

    private void addGeneratedJars(List<ContentDefinition> contentItems) {
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_GENERATED_JARS, "caches/[1-9]*/generated-gradle-jars/*.jar", this::filterByActiveVersions);
    }

    private void addWorkerMain(List<ContentDefinition> contentItems) {
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_WORKER_MAIN, "caches/[1-9]*/workerMain/gradle-worker.jar", this::filterByActiveVersions);
    }

    private void addNative(List<ContentDefinition> contentItems) {
        addDefinition(contentItems, GradleContentType.GRADLE_NATIVE, "native/");
    }

    private void addNotifications(List<ContentDefinition> contentItems) {
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_NOTIFICATIONS, "notifications/", this::filterByActiveVersions);
    }

    private void addDependencyAccessors(List<ContentDefinition> contentItems) {
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_DEPENDENCY_ACCESSORS, "caches/[1-9]*/dependencies-accessors/*/", this::filterByActiveVersions);
    }

    private void addGroovyDsl(List<ContentDefinition> contentItems) {
        // Script caches use only the journal filter, because the active version filter does not
        // exist yet during the first pass.
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_GROOVY_DSL, "caches/[1-9]*/groovy-dsl/*/", this::filterByJournal);
    }

    private void addKotlinDsl(List<ContentDefinition> contentItems) {
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_KOTLIN_DSL, "caches/[1-9]*/kotlin-dsl/accessors/*/", this::filterByJournal);
        // Kotlin DSL contributes two definitions of the same type, one for accessors and one for
        // scripts.
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_KOTLIN_DSL, "caches/[1-9]*/kotlin-dsl/scripts/*/", this::filterByJournal);
    }

    private void addTransforms(List<ContentDefinition> contentItems) {
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_TRANSFORMS, "caches/[1-9]*/transforms/*/", this::filterByJournal);
    }

    private void addJars(List<ContentDefinition> contentItems) {
        addDefinition(contentItems, GradleContentType.GRADLE_JARS, "caches/jars-9/*/");
    }

    private void addFileHashes(List<ContentDefinition> contentItems) {
        // File hashes are narrowed to active versions and marked mutable.
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_FILE_HASHES, "caches/[1-9]*/fileHashes/", definition -> filterByActiveVersions(definition).withMutableContent());
    }

    private void addBuildCache(List<ContentDefinition> contentItems) {
        addConfiguredDefinition(contentItems, GradleContentType.GRADLE_BUILD_CACHE, "caches/build-cache-1/*", this::filterByJournal);
    }

    private ContentDefinition filterByJournal(ContentDefinition contentDefinition) {
        // With no journal the definition is returned unchanged; otherwise a path is accepted only
        // if its absolute form matches the journal.
        return contentFilter.map(
                fileJournal ->
                        contentDefinition.withAcceptanceFilter((type, path, relative) ->
                                fileJournal.matches(path.toAbsolutePath())))
                .orElse(contentDefinition);
    }

    private ContentDefinition filterByModuleJournal(ContentDefinition contentDefinition) {
        return contentFilter.map(
                fileJournal ->
                        contentDefinition.withAcceptanceFilter((type, path, relative) ->
                                fileJournal.matchesOrHasMatchingChild(path.toAbsolutePath())))
                .orElse(contentDefinition);
    }

    private ContentDefinition filterByActiveVersions(ContentDefinition contentDefinition) {
        // Unlike the journal filters, this matches the path relative to the root, not the absolute
        // path.
        return activeVersionFilter.map(
                activeVersions ->
                        contentDefinition.withAcceptanceFilter((type, path, relative) ->
                                activeVersions.matches(relative)))
                .orElse(contentDefinition);
    }

    private void addDefinition(List<ContentDefinition> contentItems, GradleContentType elementType, String globPattern) {
        addConfiguredDefinition(contentItems, elementType, globPattern, definition -> definition);
    }

    private void addConfiguredDefinition(List<ContentDefinition> contentItems, GradleContentType elementType, String globPattern, Function<ContentDefinition, ContentDefinition> config) {
        // Validation runs before the inclusion check, so a bad pattern fails even for a content
        // type that is not selected.
        validateGlobPattern(elementType, globPattern);

        if (includedContentTypes.contains(elementType)) {
            // The base definition already carries the type-specific path filter; config then
            // layers acceptance filters or exclusions on top of it.
            contentItems.add(config.apply(ContentDefinition.of(elementType, globPattern, pathFilterFor(elementType))));
        }
    }

    private static void validateGlobPattern(GradleContentType elementType, String pathPattern) {
        String pathPrefix = elementType.pathPrefix();

        // Example: a pattern identical to its type's prefix passes this first check but fails the
        // next one.
        Preconditions.checkArgument(pathPattern.startsWith(pathPrefix), () -> "The glob pattern '%s' for content element type %s must start with the prefix matcher '%s'".formatted(pathPattern, elementType.name(), pathPrefix));
        Preconditions.checkArgument(pathPattern.length() > pathPrefix.length(), () -> "The glob pattern '%s' for content element type %s must extend beyond the prefix matcher '%s', otherwise the relative path will equal the prefix directory and prefix matching will fail".formatted(pathPattern, elementType.name(), pathPrefix));
    }

    private PathFilterFactory pathFilterFor(GradleContentType elementType) {
        return contentFilter
            .map(fileJournal ->
                    switch (elementType) {
                        // Only these three types get a journal path filter; every other type, and
                        // every type when no journal is open, accepts all paths here.
                        case GRADLE_DEPENDENCY_ACCESSORS,
                             GRADLE_MODULES_RESOURCES,
                             GRADLE_JARS ->
                            PathFilterFactory.of(path ->
                                fileJournal.matches(path.toAbsolutePath()));
                        default -> PathFilterFactory.acceptAll;
                    })
            .orElse(PathFilterFactory.acceptAll);
    }
}
