/*
 * Supported build tools, each with two spellings: getName capitalizes only the first letter
 * ("Gradle", "Sbt"), and shortName is all lower case.
 */
package com.torronix.enterprise.version.buildagent;

import java.util.Locale;

public enum BuildToolType {
    GRADLE, MAVEN, SBT;

    public String getName() {
        return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
    }

    public String getDisplayName() {
        return getName();
    }

    public String shortName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
