/*
 * Declares the npm cache's two content areas under one root. Each file four directory levels below
 * _cacache/content-v2 is an element, since that pattern has no trailing slash. The
 * _cacache/index-v5 directory, whose pattern ends in a slash, is taken as a single directory
 * element without walking into it. Both filters are built once from the cache path in the
 * constructor; the content filter decides which content files are accepted, and the combined
 * factory is passed to the index definition.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.content.NpmContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.PathFilterFactory;
import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;
import com.torronix.develocity.artifactcache.obfuscated.filter.PathFilter;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.npm.CacheDirectoryFilter;
import com.torronix.develocity.artifactcache.obfuscated.npm.FilterFactories;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Content definition for npm cache (_cacache content-v2 and index-v5).
 */
public class NpmCacheDefinition extends AbstractContentCollector {

    private final RootLocation root;
    private final Optional<CacheDirectoryFilter> contentFilter;
    private final Optional<CacheDirectoryFilter> indexFilter;
    private final Optional<PathFilterFactory> filterFactory;

    public NpmCacheDefinition(Path npmUserCache, ConsoleLogger consoleLogger) {
        super(RootType.ToolRootType.NPM_CACHE.getToolName(), consoleLogger);
        this.root = RootLocation.ofNpmHome(npmUserCache);
        this.contentFilter = CacheDirectoryFilter.of(npmUserCache, consoleLogger);
        this.indexFilter = CacheDirectoryFilter.ofIndex(npmUserCache, consoleLogger);
        // Combines both optional filters; when the result is empty the index definition is
        // declared without a filter.
        this.filterFactory = FilterFactories.create(contentFilter, indexFilter);
    }

    @Override
    Map<RootLocation, List<ContentDefinition>> collectDefinitions() {
        // The acceptance filter receives the absolute full path, not the root-relative one;
        // without a content filter every matching file is taken.
        ContentDefinition contentDefinition = contentFilter
            .map(filter -> ContentDefinition.of(NpmContentType.NPM_CONTENT_V2, "_cacache/content-v2/*/*/*/*")
                .withAcceptanceFilter((type, path, relative) -> matchesContent(filter, path.toAbsolutePath())))
            .orElseGet(() -> ContentDefinition.of(NpmContentType.NPM_CONTENT_V2, "_cacache/content-v2/*/*/*/*"));

        // The index definition gets the combined filter factory rather than a matching predicate.
        ContentDefinition indexDefinition = filterFactory
            .map(filter -> ContentDefinition.of(NpmContentType.NPM_INDEX_V5, "_cacache/index-v5/", filter))
            .orElseGet(() -> ContentDefinition.of(NpmContentType.NPM_INDEX_V5, "_cacache/index-v5/"));

        return Map.of(root, List.of(contentDefinition, indexDefinition));
    }

    /**
     * Example: a file rejected by the content filter but matched by the index filter is still
     * accepted.
     */
    private boolean matchesContent(PathFilter tarballContentFilter, Path absolutePath) {
        if (tarballContentFilter.matches(absolutePath)) {
            return true;
        }
        // Otherwise defer to the index filter, accepting when there is none.
        return indexFilter.map(f -> f.matches(absolutePath)).orElse(true);
    }
}
