/*
 * Holds a single Sonar cache content kind with the prefix "cache/", the label "sonar-cache-entry"
 * and isNested true. It also exposes two public marker suffix strings for other code to match
 * names against.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

public enum SonarContentType implements ElementType.ContentElementType {
    SONAR_CACHE_ENTRY("cache/");

    public static final String EXTRACTED_MARKER_SUFFIX = "_extracted";
    public static final String UNZIP_MARKER_SUFFIX = "_unzip";

    private final String pathPrefix;
    private final String label;

    SonarContentType(String pathPrefix) {
        this.pathPrefix = pathPrefix;
        this.label = name().toLowerCase(Locale.ROOT).replace("_", "-");
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public String pathPrefix() {
        return pathPrefix;
    }

    @Override
    public boolean isNested() {
        return true;
    }
}
