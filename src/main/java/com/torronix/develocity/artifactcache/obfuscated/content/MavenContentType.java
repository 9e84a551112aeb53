/*
 * Names the two Maven content kinds, each with a relative path prefix and a label made from the
 * lowercase name with hyphens, so MAVEN_WRAPPER_DISTRIBUTION becomes "maven-wrapper-distribution".
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

public enum MavenContentType implements ElementType.ContentElementType {
    MAVEN_DEPENDENCY(""),
    MAVEN_WRAPPER_DISTRIBUTION("wrapper/dists/");

    private final String pathPrefix;
    private final String label;

    MavenContentType(String pathPrefix) {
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
}
