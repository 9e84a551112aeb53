/*
 * Runnable that may throw checked exceptions, run by Exceptions.runUnchecked/runChecked.
 */
package com.torronix.develocity.artifactcache.obfuscated.exception;

public interface ThrowingRunnable {
    void run() throws Exception;
}
