/*
 * Gives implementers a default JSON rendering of themselves through JsonSupport.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

public interface Describable {
    default String toJson() {
        return JsonSupport.toJson(this);
    }
}
