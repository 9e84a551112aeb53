/*
 * Resolves file arguments of commands against the context's working directory, with "-" standing
 * for standard input or output through the context's console. Reads check that the file exists and
 * is readable first. Writes create missing parent directories and the file, replace its contents,
 * and pass the path to CliFileOperations.afterWrite. Every failure surfaces as an ExitException
 * with the software-failure code, so the command prints a message and stops. The require helpers
 * validate string arguments in the same way.
 */
package com.torronix.enterprise.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Predicate;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

public class CliFiles {

    private final CliContext context;

    public CliFiles(final CliContext context) {
        this.context = context;
    }

    public CliContext context() {
        return context;
    }

    public CliConsole console() {
        return context.console;
    }

    @Nullable
    public String readTextOrStdin(final String value) throws IOException {
        // "-" reads all of standard input, which yields null when the input is empty.
        if(value.equals("-")) {
            return context.console.readAll();
        } else {
            return readFile(value);
        }
    }

    @Nullable
    public String readFirstLineOrStdin(final String value) throws IOException {
        if(value.equals("-")) {
            // Only one line is taken from standard input, and it is null at end of input.
            return context.console.readLineNoPrompt();
        } else {
            return readFile(value);
        }
    }

    @Nullable
    public String readFile(final String fileParam) throws IOException {
        // Files.readString decodes as UTF-8 and throws an IOException on malformed input.
        return Files.readString(resolveExisting(fileParam));
    }

    public Path resolveExisting(final String fileParam) {
        final Path path = resolvePath(fileParam);
        // Existence is checked before readability, so a missing file always reports "does not
        // exist".
        if(Files.exists(path)) {
            if(Files.isReadable(path)) {
                return path;
            } else {
                throw ExitException.failure("Cannot read file: " + fileParam);
            }
        } else {
            throw ExitException.failure("File does not exist: " + fileParam);
        }
    }

    public Path resolvePath(final String fileParam) {
        // Path.resolve keeps an absolute argument as given, so "/tmp/x" ignores the working
        // directory while "x" lands inside it.
        return context.workingDirectory.resolve(fileParam);
    }

    public String requireNonEmpty(@Nullable final String string, final String msg) {
        return require(string, msg, (value) -> !value.isEmpty());
    }

    public String requireNonBlank(@Nullable final String string, final String msg) {
        // The value is trimmed only after the blank check passes, for example "  abc " returns
        // "abc".
        return require(string, msg, (value) -> !value.isBlank()).trim();
    }

    public String require(@Nullable final String string, final String msg, final Predicate<String> requirement) {
        // A null string fails without the predicate being called, so predicates never see null.
        if(string != null && requirement.test(string)) {
            return string;
        } else {
            throw ExitException.failure(msg);
        }
    }

    public void writeLine(final String fileValue, final String string) {
        // %n appends the platform line separator.
        writeText(fileValue, String.format("%s%n", string));
    }

    public void writeText(final String fileValue, final String string) {
        if(fileValue.equals("-")) {
            context.console.print(string);
        } else {
            final Path target = resolvePath(fileValue);
            writeFile(target, string);
        }
    }

    public void writeFile(final Path path, final String content) {
        try {
            // ensureWritable has already created the file, so opening it with WRITE and
            // TRUNCATE_EXISTING replaces any old content instead of failing on a missing file.
            Files.writeString(ensureWritable(path), content, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            markWritten(path);
        } catch (IOException exception) {
            throw ExitException.failure("Could not write to file: " + path);
        }
    }

    public void writeBytes(final Path path, final byte[] content) {
        try {
            Files.write(ensureWritable(path), content, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            // Same steps as writeFile, but the bytes are written unchanged with no charset
            // conversion.
            markWritten(path);
        } catch(IOException exception) {
            throw ExitException.failure("Could not write to file: " + path);
        }
    }

    public Path ensureWritable(final Path file) {
        // Missing parent directories are created first, because creating the file would fail
        // without them.
        if(!Files.exists(file)) {
            // create the missing file before checking that it is writable
            try {
                CliFileOperations.createParentDirectories(context, file);
                CliFileOperations.createFile(context, file);
            } catch (IOException exception) {
                throw ExitException.failure("Could not create file: " + file);
            }
        }
        // Also catches an existing file that is read-only.
        if(!Files.isWritable(file)) {
            throw ExitException.failure("Could not write to file: " + file);
        }
        return file;
    }

    public void markWritten(final Path path) {
        CliFileOperations.afterWrite(context, path);
    }

}
