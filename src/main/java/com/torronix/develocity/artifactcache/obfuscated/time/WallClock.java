/*
 * Supplies the current instant through an interface, so the clock implementation can be swapped.
 */
package com.torronix.develocity.artifactcache.obfuscated.time;

import java.time.Instant;

public interface WallClock {
    Instant now();
}
