/*
 * Enumerates the two build agents that deprecation warnings can name. Each pairs a display name
 * with a migration guide address, and DeprecationLogger puts both into the header of its first
 * report.
 */
package com.torronix.develocity.artifactcache.obfuscated.deprecation;

public enum BuildAgentType {
    GRADLE_PLUGIN("Develocity Gradle plugin", "https://torronix.com/help/gradle-plugin-develocity-migration"),
    MAVEN_EXTENSION("Develocity Maven extension", "https://torronix.com/help/maven-extension-develocity-migration");

    BuildAgentType(String displayName, String migrationGuideUrl) {
        this.displayName = displayName;
        this.migrationGuideUrl = migrationGuideUrl;
    }

    private final String displayName;
    private final String migrationGuideUrl;

    public String getDisplayName() {
        return displayName;
    }

    public String getMigrationGuideUrl() {
        return migrationGuideUrl;
    }
}
