/*
 * Wraps the process's input, output and error streams for commands. Every write flushes at once;
 * error text is styled with one shared picocli colour scheme, and the timestamped variants read
 * the time from an injectable clock. Text and line reads go through a character reader and raw
 * reads through a separate byte buffer. Secrets are read without echo through the system console
 * when there is one, otherwise as a plain prompted line.
 */
package com.torronix.enterprise.cli;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.stream.Collectors;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import picocli.CommandLine;

public final class CliConsole {

    /**
     * Shared by all instances; ANSI.AUTO lets picocli decide whether the terminal gets colour
     * codes.
     */
    private static final CommandLine.Help.ColorScheme colorScheme = new CommandLine.Help.ColorScheme.Builder(CommandLine.Help.Ansi.AUTO)
        .commands()
        .options(CommandLine.Help.Ansi.Style.fg_yellow)
        .parameters(CommandLine.Help.Ansi.Style.fg_yellow)
        .optionParams(CommandLine.Help.Ansi.Style.italic)
        .errors(CommandLine.Help.Ansi.Style.fg_red)
        .stackTraces(CommandLine.Help.Ansi.Style.italic)
        .build();

    private final PrintStream out;

    private final PrintStream err;
    private final Clock clock;
    @Nullable
    private final Console console;
    private final BufferedReader reader;

    private final InputStream input;

    public CliConsole(
        final InputStream in,
        final PrintStream out,
        final PrintStream err
    ) {
        // Defaults to the UTC system clock, so timestamps are printed in UTC.
        this(in, out, err, Clock.systemUTC());
    }

    public CliConsole(
        final InputStream in,
        final PrintStream out,
        final PrintStream err,
        final Clock clock
    ) {
        this.input = new BufferedInputStream(in);
        this.reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
        this.out = out;
        this.err = err;
        this.clock = clock;
        // System.console() is null when the process has no interactive terminal, for example when
        // input is redirected; readSecret then falls back to plain line reading.
        this.console = System.console();
    }

    public CommandLine.Help.ColorScheme colorScheme() {
        return colorScheme;
    }

    public PrintStream out() {
        return out;
    }

    public PrintStream err() {
        return err;
    }

    public void printError(final String message) {
        // Unlike printErrorLine, no line separator is added.
        err.print(colorScheme.apply(message, colorScheme.errorStyles()));
        err.flush();
    }

    public void printErrorLine(final String message) {
        err.println(colorScheme.apply(message, colorScheme.errorStyles()));
        err.flush();
    }

    public void printErrorWithTime(final String message) {
        // The error style covers the timestamp too, and a dash separates it from the message,
        // whereas printlnWithTime uses a vertical bar.
        err.println(colorScheme.apply(timestamp() + " - " + message, colorScheme.errorStyles()));
        err.flush();
    }

    public void printErrorLines(final String... messages) {
        // Messages are joined with the platform line separator and styled as one block, so a
        // single style sequence spans all lines.
        final String joined = Arrays.stream(messages).collect(Collectors.joining(System.lineSeparator()));
        err.println(colorScheme.apply(joined, colorScheme.errorStyles()));
        err.flush();
    }

    public void printStackTrace(Throwable t) {
        err.println(colorScheme.richStackTraceString(t));
        err.flush();
    }

    public void print(final String message) {
        out.print(message);
        out.flush();
    }

    public void println(final String message) {
        out.println(message);
        out.flush();
    }

    public void printlnWithTime(final String message) {
        out.println(timestamp() + " | " + message);
        out.flush();
    }
    private String timestamp() {
        // Instant.toString gives ISO form such as a date, T, the time and Z; truncating drops
        // fractional seconds and the T becomes a space, leaving the date, a space, the time to
        // whole seconds and a trailing Z.
        return Instant.now(clock).truncatedTo(ChronoUnit.SECONDS).toString().replace('T', ' ');
    }

    public void printLines(final String... messages) {
        out.println(String.join(System.lineSeparator(), messages));
        out.flush();
    }

    @Nullable
    public String readSecret(final String prompt) {
        // Without a terminal the secret is read as an ordinary echoed line.
        if (console == null) {
            return this.readSecretFallback(prompt);
        }

        return readPassword(console, prompt);
    }

    @Nullable
    public String readLine(final String prompt) {
        print(prompt);
        try {
            // Returns null at end of input, for example when stdin is closed.
            return reader.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    private String readSecretFallback(final String prompt) {
        print(prompt);
        return readLineNoPrompt();
    }

    @Nullable
    private static String readPassword(final Console console, final String prompt) {
        // Console.readPassword treats the prompt as a format string, hence the escaping; it
        // returns null at end of input.
        char[] chars = console.readPassword(escapePercent(prompt));
        if (chars == null) {
            return null;
        }
        return new String(chars);
    }

    private static String escapePercent(final String prompt) {
        // For example "Enter 50% key" becomes "Enter 50%% key", which the formatter prints back as
        // a single percent sign.
        return prompt.replace("%", "%%");
    }

    @Nullable
    public String readAll() {
        final StringBuilder builder = new StringBuilder();
        final char[] buf = new char[4096];
        try {
            // Reads until end of stream in chunks of up to 4096 characters; despite its name,
            // bytesRead counts characters.
            for (int bytesRead = reader.read(buf); bytesRead != -1; bytesRead = reader.read(buf)) {
                builder.append(buf, 0, bytesRead);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Empty input yields null rather than an empty string.
        if (builder.length() == 0) {
            return null;
        }
        return builder.toString();
    }

    @Nullable
    public byte[] readBytes() throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[32768];
        int len;
        // Stops when read returns -1 at end of stream; a zero-length read would also end the loop.
        while ((len = input.read(data)) > 0) {
            buffer.write(data, 0, len);
        }
        byte[] bytes = buffer.toByteArray();
        // Empty input yields null, matching readAll.
        return bytes.length == 0 ? null : bytes;
    }

    @Nullable
    public String readLineNoPrompt() {
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }


    /**
     * Binds the console to the process's standard streams and the UTC clock.
     */
    public static CliConsole standard() {
        return new CliConsole(System.in, System.out, System.err);
    }

}
