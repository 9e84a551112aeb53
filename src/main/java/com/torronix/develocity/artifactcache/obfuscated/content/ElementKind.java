package com.torronix.develocity.artifactcache.obfuscated.content;

/**
 * The kind of cache entry. ElementType defaults to ARTIFACT_CACHE_ENTRY.
 */
public enum ElementKind {

    IMAGE_ENTRY,
    ARTIFACT_CACHE_ENTRY,
    SETUP_CACHE_ENTRY;

}
