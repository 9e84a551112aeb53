/*
 * Base for per-tool collectors. A subclass supplies a map from root locations to content
 * definitions. provide() runs collectContent inside a FindArtifactCacheContent event, then records
 * the tool name and the root count, and in verbose mode logs each root. collectContent walks each
 * root once per definition with a GlobArtifactFileVisitor, which appends matches to one shared
 * ContentRootList and applies the default exclusions globally. Each walk has its own
 * FindArtifactCacheContentElement event with found and rejected counts.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootList;
import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.PathItemMatchers;
import com.torronix.develocity.artifactcache.obfuscated.events.FindArtifactCacheContent;
import com.torronix.develocity.artifactcache.obfuscated.events.FindArtifactCacheContentElement;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class AbstractContentCollector implements ContentProvider {

    private final String toolName;
    private final ConsoleLogger consoleLogger;

    AbstractContentCollector(String toolName, ConsoleLogger consoleLogger) {
        this.toolName = toolName;
        this.consoleLogger = consoleLogger;
    }

    protected ConsoleLogger consoleLogger() {
        return consoleLogger;
    }

    /**
     * The map's iteration order sets the search order and therefore the order of roots in the
     * result.
     */
    abstract Map<RootLocation, List<ContentDefinition>> collectDefinitions();

    /**
     * An overridable hook: whatever it returns is passed to every walk as the global exclusion.
     */
    protected PathItemMatchers defaultExclusions() {
        return DefaultExclusions.getDefaultExclusions();
    }

    @Override
    public ContentRootList provide() {
        FindArtifactCacheContent event = new FindArtifactCacheContent();
        // The event begins before collection so its duration covers the whole search.
        event.begin();

        ContentRootList artifactCacheContent = collectContent();

        // Fields are filled only when the event will be committed, so the count work is skipped
        // otherwise.
        if (event.shouldCommit()) {
            event.type = toolName;
            event.foundElements = artifactCacheContent.roots().size();
            event.commit();
        }

        if (consoleLogger.isVerbose()) {
            artifactCacheContent.roots().forEach(c -> {
                consoleLogger.debugFormat("- %s: %s", c.elementType(), c.relativePath());
            });
            consoleLogger.debugFormat("Found %s content elements", artifactCacheContent.roots().size());
        }

        return artifactCacheContent;
    }

    protected ContentRootList collectContent() {
        Map<RootLocation, List<ContentDefinition>> contentDefinitions = collectDefinitions();
        var mergedExclusions = defaultExclusions();
        // The list must be mutable, because each visitor appends the matches it finds to it.
        var artifactCacheContent = new ContentRootList(new ArrayList<>());
        searchAll(contentDefinitions, artifactCacheContent, mergedExclusions);
        return artifactCacheContent;
    }

    /**
     * Each definition triggers a separate full walk of its root, so three definitions on one root
     * mean three walks of that tree.
     */
    final void searchAll(Map<RootLocation, List<ContentDefinition>> contentDefinitions, ContentRootList artifactCacheContent, PathItemMatchers globalExclusion) {
        contentDefinitions.forEach((root, definitions) -> {
            consoleLogger.debugFormat("Searching for %s content in %s", root.getType().getDisplayName(), root.getPath());
            definitions.forEach(def ->
                    searchRoot(root, def, artifactCacheContent, globalExclusion)
            );
        });
    }

    private static void searchRoot(RootLocation contentRoot, ContentDefinition contentDefinition, ContentRootList artifactCacheContent, PathItemMatchers globalExclusion) {
        try {
            var event = new FindArtifactCacheContentElement();
            event.begin();

            // The list only grows, so the count for this walk is the size after minus the size
            // before, for example 13 − 10 = 3.
            int elementsBeforeWalk = artifactCacheContent.roots().size();
            var artifactFileVisitor = new GlobArtifactFileVisitor(contentDefinition, artifactCacheContent, contentRoot, globalExclusion);
            Files.walkFileTree(contentRoot.getPath(), artifactFileVisitor);

            if (event.shouldCommit()) {
                event.contentRoot = contentRoot.getPath().toString();
                event.elementType = contentDefinition.elementType().label();
                event.globPattern = contentDefinition.globPattern();
                event.mutableContent = contentDefinition.hasMutableContent();
                event.matchParentDirectory = contentDefinition.matchParentDirectory();
                event.foundElements = (artifactCacheContent.roots().size() - elementsBeforeWalk);
                event.rejectedElements = artifactFileVisitor.skipped();
                event.commit();
            }
        } catch (IOException e) {
            // The wrapped exception escapes the forEach and provide(), ending the search, and
            // roots already gathered are not returned.
            throw new UncheckedIOException(e);
        }
    }
}
