/*
 * Maps each supported build tool type to an authentication help page; getHelpUrl uses
 * computeIfAbsent only as a lookup whose mapping function throws IllegalStateException with the
 * type's display name, so an unmapped type is never stored.
 */
package com.torronix.develocity.artifactcache.obfuscated.access;

import java.util.EnumMap;
import java.util.Map;

import com.torronix.enterprise.version.buildagent.BuildToolType;

public class BuildToolHelp {
    private BuildToolHelp() { }

    private static final Map<BuildToolType, String> HELP_URLS = new EnumMap<BuildToolType, String>(BuildToolType.class) {{
        put(BuildToolType.GRADLE, "https://docs.example/help/plugin-authenticating");
        put(BuildToolType.MAVEN, "https://docs.example/help/maven-extension-authenticating");
        put(BuildToolType.SBT, "https://docs.example/help/sbt-plugin-auth");
    }};

    public static String getHelpUrl(BuildToolType buildToolType) {
        return HELP_URLS.computeIfAbsent(buildToolType, missingType -> {
            throw new IllegalStateException(missingType.getDisplayName());
        });
    }
}
