/*
 * Adapts the Log interface onto a ConsoleLogger so that code expecting a Log writes to the
 * console. Both info and error print plainly, while warn and debug map to their console
 * counterparts. lifecycle goes to debug, and the info overload that takes a Throwable goes to
 * errorWithCause.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.logging.Log;

class ConsoleMessageLogger implements Log {
    private final ConsoleLogger consoleLogger;

    ConsoleMessageLogger(ConsoleLogger consoleLogger) {
        this.consoleLogger = consoleLogger;
    }

    @Override
    public void info(String message) {
        consoleLogger.print(message);
    }

    @Override
    public void error(String message) {
        consoleLogger.print(message);
    }

    @Override
    public void warn(String message) {
        consoleLogger.warn(message);
    }

    @Override
    public void debug(String message) {
        consoleLogger.debug(message);
    }

    @Override
    public void info(String message, Throwable e) {
        consoleLogger.errorWithCause(message, e);
    }

    @Override
    public void lifecycle(String message) { consoleLogger.debug(message); }
}
