package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

/**
 * Single type with prefix cache/ and label "sonar-cache-entry". It always reports nested.
 */
public enum SonarContentType implements ElementType.ContentElementType {
    SONAR_CACHE_ENTRY("cache/");

    public static final String EXTRACTED_MARKER_SUFFIX = "_extracted";
    public static final String UNZIP_MARKER_SUFFIX = "_unzip";

    private final String pathPattern;
    private final String dirName;

    SonarContentType(String prefixMatcher) {
        this.pathPattern = prefixMatcher;
        this.dirName = name().toLowerCase(Locale.ROOT).replace("_", "-");
    }

    @Override
    public String label() {
        return dirName;
    }

    @Override
    public String pathPrefix() {
        return pathPattern;
    }

    @Override
    public boolean isNested() {
        return true;
    }
}
