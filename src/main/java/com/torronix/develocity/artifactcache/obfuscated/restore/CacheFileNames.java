/*
 * Maps a cache key to its two local file names: the image manifest adds a ".json" suffix, and the
 * element archive uses the key unchanged.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

/**
 * File names in the local cache store. Images end in ".json", which findMatchingKey strips to get
 * the key back; element archives are stored under their key.
 */
final class CacheFileNames {

    private CacheFileNames() {
    }

    static String manifestFileName(String key) {
        return key + ".json";
    }

    static String artifactFileName(String key) {
        return key;
    }
}
