/*
 * Holds the fallback cache lifetime for short-lived tokens, and the private constructor keeps the
 * class from being instantiated.
 */
package com.torronix.develocity.artifactcache.obfuscated.config;

import java.time.Duration;

public final class TokenDefaults {

    /**
     * How long a short-lived token is cached when the connection does not say.
     */
    public static final Duration DEFAULT_TOKEN_TTL = Duration.ofMinutes(5);

    private TokenDefaults() {
    }
}
