/*
 * Identifies an event type by its build tool, ordinal, byte form and name. Implementations choose
 * all four values.
 */
package com.torronix.develocity.artifactcache.obfuscated.bq;

import com.torronix.enterprise.version.buildagent.BuildToolType;

/**
 * Each type of event data belongs to a specific build tool.
 */
public interface EventType {
    BuildToolType getBuildToolType();
    /**
     * assignIds checks neither this nor getBytes.
     */
    int getOrdinal();
    byte[] getBytes();
    /**
     * Must equal the letters part of each versioned event class name, or assignIds fails.
     */
    String getTypeName();

}
