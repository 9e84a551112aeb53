package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

/**
 * Inherits kind() and isNested() from the interface. Labels follow the name, e.g.
 * "maven-wrapper-distribution".
 */
public enum MavenContentType implements ElementType.ContentElementType {
    MAVEN_DEPENDENCY(""),
    MAVEN_WRAPPER_DISTRIBUTION("wrapper/dists/");

    private final String pathPattern;
    private final String dirName;

    MavenContentType(String prefixMatcher) {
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
}
