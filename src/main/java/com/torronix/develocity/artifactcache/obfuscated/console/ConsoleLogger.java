/*
 * Prints user-facing messages through the CLI console and mirrors each one to an SLF4J logger at a
 * matching level. Errors go to the error stream, while warnings and bold info go to the output
 * stream with a color style. Plain prints and debug output go through the console's own println.
 * Each Format variant builds the text once with String.format and then calls its plain
 * counterpart, so the console and the log work from that single string.
 */
package com.torronix.develocity.artifactcache.obfuscated.console;

import com.torronix.develocity.artifactcache.obfuscated.async.Futures;
import com.torronix.enterprise.cli.CliConsole;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import org.intellij.lang.annotations.PrintFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

/**
 * Provides standardized access for printing to the console.
 * Every printed message is also written to the log.
 */
@SuppressFBWarnings(
    value = "FORMAT_STRING_MANIPULATION",
    justification = "The 'message' argument used as a format string is not user-defined."
)
public class ConsoleLogger {

    private static final Logger logger = LoggerFactory.getLogger(ConsoleLogger.class);
    private final CliConsole console;
    /**
     * Controls only whether debug text reaches the console; the logger's own level decides what is
     * written to the log.
     */
    private final boolean verbose;

    public ConsoleLogger(CliConsole console, boolean verboseLogging) {
        this.console = console;
        this.verbose = verboseLogging;
    }

    public void error(String message) {
        console.err().println(message);
        logger.error(message);
    }

    public void errorFormat(@PrintFormat String message, Object... args) {
        error(String.format(message, args));
    }

    /**
     * Only the summary line reaches the console; the cause, after Futures.unwrap, goes to the log
     * alone.
     */
    public void errorWithCause(String start, Throwable err) {
        console.err().println(start);
        logger.error(start, Futures.unwrap(err));
    }

    public void warn(String message) {
        console.out().println(warningText(message));
        // The log gets the bare message, without the warning prefix and color added for the
        // console.
        logger.warn(message);
    }

    public void warnFormat(@PrintFormat String message, Object... args) {
        warn(String.format(message, args));
    }

    public void infoBold(String message) {
        console.out().println(boldText(message));
        logger.info(message);
    }

    public void infoBoldFormat(@PrintFormat String message, Object... args) {
        infoBold(String.format(message, args));
    }

    public void print(String message) {
        console.println(message);
        logger.info(message);
    }

    public void printFormat(@PrintFormat String message, Object... args) {
        print(String.format(message, args));
    }

    public void debug(String message) {
        // Debug text always goes to the logger, which filters it by level; the console copy needs
        // verbose mode.
        if (verbose) {
            console.println(message);
        }
        logger.debug(message);
    }

    public void debugFormat(@PrintFormat String message, Object... args) {
        // Skips String.format entirely when the text would be dropped both on screen and in the
        // log.
        if (verbose || logger.isDebugEnabled()) {
            debug(String.format(message, args));
        }
    }

    public boolean isVerbose() {
        return verbose;
    }

    private CommandLine.Help.Ansi.Text boldText(String message) {
        return console.colorScheme().apply(message, List.of(CommandLine.Help.Ansi.Style.bold));
    }

    private CommandLine.Help.Ansi.Text warningText(String message) {
        // The prefix is part of the styled text, so it is colored along with the message.
        return console.colorScheme().apply("⚠️ " + message, List.of(CommandLine.Help.Ansi.Style.fg_yellow));
    }
}
