/*
 * Defines a runnable cleanup step, where noOp gives callers with nothing to clean a shared action
 * that does nothing.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

/**
 * A cleanup operation.
 */
public interface CleanupAction {
    void run();

    static CleanupAction noOp() {
        // Every call returns this same instance, so nothing new is allocated.
        return NoOpCleanup.INSTANCE;
    }

    /**
     * No-op cleanup action.
     */
    record NoOpCleanup() implements CleanupAction {
        static final NoOpCleanup INSTANCE = new NoOpCleanup();

        @Override
        public void run() {
            // do nothing
        }
    }
}
