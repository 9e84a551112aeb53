/*
 * Holds one process-wide console logger that the error handler reads back; it stays null until
 * set.
 */
package com.torronix.develocity.artifactcache.cli.util;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;

public final class ConsoleLoggerHolder {

    @Nullable
    private static volatile ConsoleLogger logger;

    /**
     * Only the first non-null logger is kept, later calls are ignored, and passing null leaves it
     * unset.
     */
    public static void setLogger(ConsoleLogger loggerToSet) {
        if (logger == null) {
            synchronized (ConsoleLoggerHolder.class) {
                if (logger == null) {
                    logger = loggerToSet;
                }
            }
        }
    }

    @Nullable
    public static ConsoleLogger getLogger() {
        return logger;
    }
}
