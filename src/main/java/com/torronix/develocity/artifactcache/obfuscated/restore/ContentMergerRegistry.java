/*
 * Builds one ContentMerger for each configured content root and keys it by the root's type, so
 * restored content can be routed by its type. The map is built once in the constructor and shared
 * by every later lookup. Callers test with hasMerger or fetch with findMerger; both report absence
 * for types with no configured root instead of failing.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ContentMergerRegistry {

    private final Map<RootType, ContentMerger> mergersByType;

    public ContentMergerRegistry(Collection<RootLocation> contentRoots, ConsoleLogger consoleLogger) {
        // Collectors.toMap throws IllegalStateException when two roots report the same type, so
        // each RootType may be configured at most once.
        this.mergersByType = contentRoots.stream()
                .map(contentRoot -> new ContentMerger(contentRoot, consoleLogger))
                .collect(Collectors.toMap(
                        contentMerger -> contentMerger.getContentRoot().getType(),
                        Function.identity()));
    }

    public boolean hasMerger(RootType restoredContentType) {
        return findMerger(restoredContentType).isPresent();
    }

    public Optional<ContentMerger> findMerger(RootType type) {
        return Optional.ofNullable(mergersByType.get(type));
    }

    public Map<RootType, ContentMerger> getMergers() {
        return mergersByType;
    }
}
