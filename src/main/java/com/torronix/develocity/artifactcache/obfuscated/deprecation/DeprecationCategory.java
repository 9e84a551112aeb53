/*
 * Kinds of deprecated usage. Each display name fills the noun slot of a formatted deprecation
 * line, and declaration order fixes the order in which categories are reported.
 */
package com.torronix.develocity.artifactcache.obfuscated.deprecation;

public enum DeprecationCategory {
    API("API"),
    SYSTEM_PROPERTY("system property"),
    PROJECT_PROPERTY("project property"),
    ENV_VAR("environment variable"),
    TASK("task"),
    XML_ELEMENT("XML element"),
    ;

    DeprecationCategory(String displayName) {
        this.displayName = displayName;
    }

    private final String displayName;

    String getDisplayName() {
        return displayName;
    }
}
