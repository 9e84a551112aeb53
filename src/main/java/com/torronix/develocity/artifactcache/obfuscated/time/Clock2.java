package com.torronix.develocity.artifactcache.obfuscated.time;

import java.time.Instant;

public interface Clock2 {
    Instant now();
}
