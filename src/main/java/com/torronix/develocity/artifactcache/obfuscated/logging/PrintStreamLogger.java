/*
 * Writes log messages as plain lines to two PrintStreams. Info and debug go to the out stream,
 * while warn and error go to the err stream. The variants with a throwable print its stack trace
 * right after the message on the same stream. Error calls are routed through warn, so the two
 * levels produce identical output.
 */
package com.torronix.develocity.artifactcache.obfuscated.logging;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.PrintStream;

@SuppressFBWarnings("INFORMATION_EXPOSURE_THROUGH_AN_ERROR_MESSAGE")
public class PrintStreamLogger implements StyledLogger {

    private final PrintStream out;
    private final PrintStream err;

    public PrintStreamLogger(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    /**
     * Sends every level to one stream, so warnings and errors interleave with info lines.
     */
    public PrintStreamLogger(PrintStream printStream) {
        this(printStream, printStream);
    }

    /**
     * Captures the System.out and System.err references as they are at this call; reassigning them
     * later does not affect the returned logger.
     */
    public static StyledLogger forSystemStreams() {
        return new PrintStreamLogger(System.out, System.err);
    }


    @Override
    public void info(String message, Throwable throwable) {
        out.println(message);
        throwable.printStackTrace(out);
    }

    @Override
    public void info(String message) {
        out.println(message);
    }

    /**
     * The style is dropped, and the message prints exactly as the unstyled info prints it.
     */
    @Override
    public void info(Style style, String message) {
        info(message);
    }

    @Override
    public void debug(String message) {
        out.println(message);
    }

    @Override
    public void debug(String message, Throwable throwable) {
        out.println(message);
        throwable.printStackTrace(out);
    }

    @Override
    public void error(String s) {
        warn(s);
    }

    @Override
    public void error(String s, Throwable throwable) {
        warn(s, throwable);
    }

    @Override
    public void warn(String message) {
        // use the error stream
        err.println(message);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        // use the error stream
        err.println(message);
        throwable.printStackTrace(err);
    }

    @Override
    public boolean supportsStyling() {
        return true;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

}
