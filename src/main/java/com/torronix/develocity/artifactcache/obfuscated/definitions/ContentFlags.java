/*
 * Holds four on/off switches and derives a few views from them. isStandardContentEnabled mirrors
 * artifactCacheEnabled, and buildLogicRegistryEnabled mirrors setupCacheEnabled. For (true, false,
 * …), isStandardContentEnabled is true, while isAllContentEnabled and noCacheEnabled are both
 * false.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

public record ContentFlags(boolean artifactCacheEnabled, boolean setupCacheEnabled, boolean fileJournalEnabled, boolean includeSnapshotDependencies) {

    /**
     * True only when both caches are enabled.
     */
    public boolean isAllContentEnabled() {
        return artifactCacheEnabled && setupCacheEnabled;
    }

    /**
     * True only when neither cache is enabled.
     */
    public boolean noCacheEnabled() {
        return !artifactCacheEnabled && !setupCacheEnabled;
    }

    public boolean isStandardContentEnabled() {
        return artifactCacheEnabled;
    }

    public boolean isFileJournalEnabled() {
        return fileJournalEnabled;
    }

    public boolean buildLogicRegistryEnabled() {
        return setupCacheEnabled;
    }
}
