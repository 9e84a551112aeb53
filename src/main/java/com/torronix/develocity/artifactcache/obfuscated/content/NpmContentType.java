/*
 * Names the two npm cache content kinds with their path prefixes and hyphenated labels. Both
 * report isNested as true, and only NPM_CONTENT_V2 overrides children(), naming NPM_INDEX_V5 as
 * its single child.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;
import java.util.Set;

public enum NpmContentType implements ElementType.ContentElementType {
    /**
     * This constant body is the only place in the enum that overrides children().
     */
    NPM_CONTENT_V2("_cacache/content-v2/") {
        @Override
        public Set<ElementType> children() {
            return Set.of(NPM_INDEX_V5);
        }
    },
    NPM_INDEX_V5("_cacache/index-v5");

    private final String pathPrefix;
    private final String label;

    NpmContentType(String pathPrefix) {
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
