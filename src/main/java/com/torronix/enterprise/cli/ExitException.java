package com.torronix.enterprise.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import picocli.CommandLine;

/**
 * Command implementations should throw this exception to indicate that the
 * program should exit <em>immediately</em> with a specific exit code.
 */
public final class ExitException extends RuntimeException {

    /**
     * Returned from CliCommand.run as the command's result.
     */
    public final int exitCode;

    public ExitException(final int exitCode, @Nullable final String message) {
        super(message);
        this.exitCode = exitCode;
    }

    public ExitException(final int exitCode, @Nullable final String message, final Throwable cause) {
        super(message, cause);
        this.exitCode = exitCode;
    }

    /**
     * Creates an ExitException representing a standard failure.
     *
     * @param message the message to output to the user
     * @return the exit exception
     */
    public static ExitException failure(final String message) {
        // The same exit code as defaultFailure, but with a message.
        return ExitException.create(CommandLine.ExitCode.SOFTWARE, message);
    }

    /**
     * Creates an ExitException with the specified exit code.
     *
     * @param exitCode the exit code of the program
     * @param message the message to output to the user
     * @return the exit exception
     */
    public static ExitException create(final int exitCode, final String message) {
        return new ExitException(exitCode, message);
    }

    /**
     * Return an ExitException with the default failure exit code.
     * N.B. this should <em>not</em> be used to replace a {@link #create(int, String)} call
     */
    public static ExitException defaultFailure() {
        return ExitException.withExitCode(CommandLine.ExitCode.SOFTWARE);
    }

    /**
     * With a null message, run prints nothing and only returns the code.
     */
    public static ExitException withExitCode(final int exitCode) {
        return new ExitException(exitCode, null);
    }

    /**
     * Return an ExitException with the usage failure exit code.
     *
     * @param message the message to output to the user
     */
    public static ExitException usage(final String message) {
        // picocli's USAGE code, 2.
        return ExitException.create(CommandLine.ExitCode.USAGE, message);
    }

    /**
     * Thrown only as a control-flow signal whose message is printed, never a trace, so capturing
     * the stack would be wasted work.
     */
    @Override
    public Throwable fillInStackTrace() {
        // no stack trace is captured
        return this;
    }

}
