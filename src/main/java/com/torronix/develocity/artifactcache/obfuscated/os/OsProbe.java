/*
 * Probe for the OS; an empty result lets OperatingSystem fall back to other detection.
 */
package com.torronix.develocity.artifactcache.obfuscated.os;

import java.util.Optional;
import java.util.Properties;

interface OsProbe {

    Optional<OperatingSystem> detect(Properties systemProperties);

}
