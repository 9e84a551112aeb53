/*
 * Gives the shape Jackson binds a version 1 manifest into: per tool root, a list of key and path
 * pairs, along with dates, a generation and a hash. ManifestParser converts it into a
 * CacheManifest.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.content.RootType.ToolRootType;
import com.torronix.obfuscation.KeepRecord;

import java.time.Instant;
import java.util.EnumMap;
import java.util.List;

/**
 * Version 1 manifest DTO.
 */
@KeepRecord
public record ManifestV1(
        int version,
        ManifestMetadata metadata,
        EnumMap<ToolRootType, List<LegacyCacheEntry>> cacheEntries,
        String hash
) {

    @KeepRecord
    public record ManifestMetadata(Instant inceptionDate, Instant creationDate, int generation) {
    }

    @KeepRecord
    public record LegacyCacheEntry(String key, String path) {
    }
}
