/*
 * Names two content kinds that sit inside a project directory. Unlike the other enums, it
 * implements SpecificElementType. Both constants report SETUP_CACHE_ENTRY as their kind and false
 * for isNested, whatever their prefix.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

public enum ProjectContentType implements ElementType.SpecificElementType {
    GRADLE_BUILD_ARTIFACTS("build/"),
    GRADLE_PROJECT_CACHE(".gradle/");

    private final String pathPrefix;
    private final String label;

    ProjectContentType(String pathPrefix) {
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
    public ElementKind kind() {
        return ElementKind.SETUP_CACHE_ENTRY;
    }

    @Override
    public boolean isNested() {
        return false;
    }
}
