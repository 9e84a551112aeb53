/*
 * Reports a failed picocli command as one line naming the subcommand path and the root cause's
 * message. The line goes to the shared console logger if one is set, else to picocli's error
 * writer, and file system failures get their own wording.
 */
package com.torronix.develocity.artifactcache.cli.util;

import java.nio.file.FileSystemException;
import java.util.ArrayDeque;

import org.apache.commons.lang3.exception.ExceptionUtils;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;

import picocli.CommandLine;

public final class ExecutionErrorHandler implements CommandLine.IExecutionExceptionHandler {
    @Override
    public int handleExecutionException(Exception ex, CommandLine commandLine, CommandLine.ParseResult fullParseResult) {
        printError(buildErrorMessage(ex, commandLine), commandLine);
        return 0;
    }

    private static void printError(String errorMsg, CommandLine commandLine) {
        ConsoleLogger logger = ConsoleLoggerHolder.getLogger();
        if (logger != null) {
            logger.error(errorMsg);
        } else {
            commandLine.getErr().println(errorMsg);
        }
    }

    private static String buildErrorMessage(Exception ex, CommandLine commandLine) {
        // Wrapper exceptions are unwrapped, so both the message and the file system check come
        // from the innermost cause.
        Throwable rootCause = ExceptionUtils.getRootCause(ex);
        if (rootCause instanceof FileSystemException) {
            return String.format("File system operation failed for command [%s]:%s", commandPath(commandLine), rootCause.getMessage());
        } else {
            return String.format("Command [%s] failed:%s", commandPath(commandLine), rootCause.getMessage());
        }
    }

    /**
     * Builds the path upward from the leaf and stops at the root, so the root's own name is left
     * out: "restore" under "cache" gives "cache restore", and the root alone gives an empty
     * string.
     */
    private static String commandPath(CommandLine commandLine) {
        ArrayDeque<String> path = new ArrayDeque<>();
        CommandLine current = commandLine;
        while (current.getParent() != null) {
            path.addFirst(current.getCommandName());
            current = current.getParent();
        }
        return String.join(" ", path);
    }
}
