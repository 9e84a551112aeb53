/*
 * Bundles a command's streams, console, environment, properties and working directory. One
 * process-wide instance is kept: current() builds it from the real process on first use, unless
 * setCurrent installed another one earlier.
 */
package com.torronix.enterprise.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * What a command sees of its process: streams, environment, system properties and working
 * directory. Commands read the current one when they are constructed.
 */
public final class CliContext {

    /**
     * Read and written only inside the two synchronized static methods, which share the class
     * lock.
     */
    @Nullable
    private static CliContext current;

    public final PrintStream out;
    public final PrintStream err;
    public final CliConsole console;
    public final Map<String, String> environment;
    public final Properties properties;
    public final Path workingDirectory;

    public CliContext(InputStream in, PrintStream out, PrintStream err, Map<String, String> environment,
                      Properties properties, Path workingDirectory) {
        this.out = out;
        this.err = err;
        // The console is built from the same streams, so its output lands in out and err.
        this.console = new CliConsole(in, out, err);
        this.environment = environment;
        this.properties = properties;
        this.workingDirectory = workingDirectory;
    }

    public static CliContext standard() {
        // Path.of("").toAbsolutePath() resolves against the JVM's current directory.
        return new CliContext(System.in, System.out, System.err, System.getenv(), System.getProperties(),
            Path.of("").toAbsolutePath());
    }

    public static synchronized CliContext current() {
        if (current == null) {
            current = standard();
        }
        return current;
    }

    /**
     * Replaces the shared instance for every later current() call. Passing null makes the next
     * call build the standard context again.
     */
    public static synchronized void setCurrent(CliContext context) {
        current = context;
    }
}
