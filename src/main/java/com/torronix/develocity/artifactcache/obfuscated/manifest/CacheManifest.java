/*
 * Immutable record tree describing a cache image: a header, tool-root entries grouped by content
 * element type, workspace roots each with their own groups, and a hash. Each ContentGroup pairs
 * size and generation metadata with the key and relative path of every entry in it.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.SpecificElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType.ToolRootType;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType.WorkspaceRootType;
import com.torronix.obfuscation.KeepRecord;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Version 2 image: the entries of each content group per tool root, and per workspace root.
 */
@KeepRecord
public record CacheManifest(
    int version,
    ManifestHeader metadata,
    Map<ToolRootType, Map<ContentElementType, ContentGroup>> cacheEntries,
    Map<WorkspaceRootType, List<DynamicRoot>> dynamicContentRoots,
    String hash
) {

    /**
     * Returns a mutable TreeMap ordered by ElementType.comparator(), so iterating a content map
     * sees element types in one fixed order rather than insertion order. The type parameter lets
     * the same factory serve both the tool-root and the workspace-root maps.
     */
    public static <K extends ElementType> Map<K, ContentGroup> createContentTypeMap() {
        return new TreeMap<>(ElementType.comparator());
    }

    /**
     * migratedFrom holds the version of a migrated image, empty for images written as version 2.
     */
    @KeepRecord
    public record ManifestHeader(Instant inceptionDate, Instant creationDate, int generation, Optional<Integer> migratedFrom) {
    }

    /**
     * metadata describes the group as a whole, and entries lists its members.
     */
    @KeepRecord
    public record ContentGroup(ContentEntryMetadata metadata, List<CacheEntry> entries) {
    }

    /**
     * path is relative to its root, with '/' separators.
     */
    @KeepRecord
    public record CacheEntry(String key, String path) {
    }

    /**
     * root is the absolute path of the workspace.
     */
    @KeepRecord
    public record DynamicRoot(String root, Map<SpecificElementType, ContentGroup> cacheEntries) {
    }

    /**
     * A size of -1 means unknown.
     */
    @KeepRecord
    public record ContentEntryMetadata(Instant inceptionDate, long inceptionSize, long currentSize, int generation) {
    }
}
