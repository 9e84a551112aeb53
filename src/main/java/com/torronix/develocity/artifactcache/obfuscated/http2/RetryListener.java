/*
 * Receives an exception and a remaining-attempt count; NONE ignores both.
 */
package com.torronix.develocity.artifactcache.obfuscated.http2;

public interface RetryListener {

    RetryListener NONE = (e, attemptsLeft) -> {
    };

    void onRetry(Exception e, int attemptsLeft);

}
