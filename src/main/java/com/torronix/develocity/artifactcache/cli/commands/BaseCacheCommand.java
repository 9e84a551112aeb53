/*
 * Shared base for picocli cache commands: mixed-in option groups supply the timeouts, server
 * location, reporting and autodetection settings that the methods read. A command calls
 * createLogger first, which sets up logging, records and prints version details and installs a
 * shared console logger; it then calls validatedTimeouts and createClient. The client is built
 * over a local cache directory or over an edge reached through a server, with access keys looked
 * up by host. runWithTimeout and runWithHandler wrap command work so that timeouts and
 * CommandException failures end up as ExitException.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.exception.CommandException;
import com.torronix.develocity.artifactcache.cli.util.ClockProvider;
import com.torronix.develocity.artifactcache.cli.util.ConsoleLoggerHolder;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.obfuscated.access.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.async.Futures;
import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;
import com.torronix.develocity.artifactcache.obfuscated.client.RequestAddress;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.cli.AutodetectOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheClientOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ReportingOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ServerOptions;
import com.torronix.develocity.artifactcache.obfuscated.events.EdgeLocator;
import com.torronix.develocity.artifactcache.obfuscated.events.VersionMetadata;
import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;
import com.torronix.develocity.artifactcache.obfuscated.exception.Strings;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.connection2.AccessKeyRegistryProvider;
import com.torronix.develocity.artifactcache.obfuscated.connection2.ConnectedEdge;
import com.torronix.develocity.artifactcache.obfuscated.connection2.EdgeResolver;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.console.LoggingConfigurer;
import com.torronix.develocity.artifactcache.obfuscated.restore.CacheClientFactory;
import com.torronix.develocity.artifactcache.obfuscated.time.DurationFormatter;
import com.torronix.enterprise.cli.CliCommand;
import com.torronix.enterprise.cli.ExitException;

import java.time.Clock;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import picocli.CommandLine;

/**
 * Common functionality for CLI commands that interacts with cache.
 */
abstract class BaseCacheCommand extends CliCommand {

    /**
     * picocli merges this mixin's options into the concrete command; timeout and operationTimeout
     * are read by runWithTimeout and validatedTimeouts.
     */
    @CommandLine.Mixin
    CacheClientOptions timeoutOptions = new CacheClientOptions();

    @CommandLine.Mixin
    ServerOptions serverOptions = new ServerOptions();

    /**
     * Built from the inherited context when this field initializes, so context must already be set
     * by the superclass at that point.
     */
    @CommandLine.Mixin
    ReportingOptions reportingOptions = new ReportingOptions(context);

    @CommandLine.Mixin
    AutodetectOptions autodetectOptions = new AutodetectOptions();

    /**
     * Logging is configured before logVersion runs, so version output follows the chosen reporting
     * settings; the returned logger is also published through ConsoleLoggerHolder for code that
     * has no reference to it.
     */
    ConsoleLogger createLogger() {
        LoggingConfigurer.configure(reportingOptions);
        logVersion();
        ConsoleLogger logger = createConsoleLogger();
        ConsoleLoggerHolder.setLogger(logger);
        return logger;
    }

    /**
     * Runs the operation directly on the caller's thread. A CommandException goes first to the
     * handler, then becomes an ExitException with code 0 and the same message, keeping the cause
     * when there is one; other exceptions pass through unchanged.
     */
    static <T> T runWithHandler(Supplier<T> operation, ExceptionHandler handler) {
        try {
            return operation.get();
        } catch (CommandException ex) {
            handler.onException(ex);
            Throwable cause = ex.getCause();
            if (cause != null) {
                throw new ExitException(0, ex.getMessage(), cause);
            }
            throw new ExitException(0, ex.getMessage());
        }
    }

    <T> T runWithTimeout(Supplier<T> operation, TimeoutHandler timeoutHandler) {
        // supplyAsync without an executor runs the operation on the common fork-join pool, and get
        // waits at most the timeout converted to milliseconds, e.g. a 30-second timeout waits
        // 30000 ms.
        try {
            return CompletableFuture
                    .supplyAsync(operation)
                    .get(timeoutOptions.timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (Throwable ex) {
            // A timeout found anywhere in the cause chain calls the handler, then becomes a
            // command-timeout error naming this command; any other failure is unwrapped by
            // Futures.unwrap and rethrown unchecked.
            if (Exceptions.hasCause(ex, TimeoutException.class)) {
                timeoutHandler.onTimeout();
                throw CommandException.commandTimeout(spec.name(), timeoutOptions.timeout, ex);
            }
            throw Exceptions.unchecked(Futures.unwrap(ex));
        }
    }

    private void logVersion() {
        Optional<String> versionOpt = VersionLoader.readVersion();
        final Optional<VersionLoader.BuildStamp> stampOpt = VersionLoader.readBuildStamp();

        // Each field is filled only when the version or build stamp was found; missing ones are
        // left unset before the metadata is committed.
        VersionMetadata versionMetadata = new VersionMetadata();
        versionOpt.ifPresent(v -> versionMetadata.version = v);
        stampOpt.ifPresent(s -> {
            versionMetadata.buildNumber = s.buildNumber();
            versionMetadata.buildId = s.buildId();
            versionMetadata.timestamp = s.timestamp();
            versionMetadata.versionTimestamp = s.versionTimestamp();
            versionMetadata.commitId = s.commitId();
        });
        versionMetadata.commit();

        // Verbose mode adds the commit id. Either line falls back to "unknown" when the version or
        // stamp cannot be read.
        if (reportingOptions.verbose) {
            createConsoleLogger().printFormat(
                    "Develocity Artifact Cache CLI version: %s (git: %s)",
                    versionOpt.orElse("unknown"),
                    stampOpt.map(VersionLoader.BuildStamp::commitId).orElse("unknown")
            );
        } else {
            createConsoleLogger().printFormat("Develocity Artifact Cache CLI version: %s", versionOpt.orElse("unknown"));
        }
    }

    /**
     * Adds a check to the timeout validation that only warns and always passes, then combines it
     * with server option validation and discards both results.
     */
    Validator<CacheClientOptions> validatedTimeouts() {
        return timeoutOptions.validate()
                .check(options -> {
                    // Example: --timeout of 30s with --operation-timeout of 60s prints the
                    // warning, but validation still succeeds because the check returns true.
                    if (options.timeout.compareTo(options.operationTimeout) < 0) {
                        createConsoleLogger().warnFormat(
                                "Likely configuration mistake: --timeout (%s) < --operation-timeout (%s)",
                                DurationFormatter.format(options.timeout),
                                DurationFormatter.format(options.operationTimeout)
                        );
                    }
                    return true;
                }, __ -> "unused")
                .combine(serverOptions.validate(), (__, b) -> {});
    }

    /**
     * A local cache directory takes precedence, and in that case no server address, access keys or
     * edge connection are used.
     */
    CacheClientFactory createClient(ConsoleLogger consoleLogger) {
        Clock clock = ClockProvider.resolveClock(context);
        if (serverOptions.localCacheDirectory != null) {
            return CacheClientFactory.create(serverOptions.localCacheDirectory, timeoutOptions, consoleLogger, clock);
        } else {
            ServerAddress serverAddress = serverOptions.serverAddress();
            // The edge connection and the client's access key both come from this one registry.
            AccessKeyRegistry accessKeys = AccessKeyRegistryProvider.create(context).buildRegistry();
            ConnectedEdge edge = connect(serverAddress, accessKeys, new ConsoleMessageLogger(consoleLogger), consoleLogger);

            return CacheClientFactory.create(
                    edge,
                    resolveAccessKey(accessKeys, serverAddress, edge.address()),
                    timeoutOptions,
                    new EntitlementVerifier(),
                    consoleLogger,
                    clock,
                    serverOptions.allowUntrustedServer
            );
        }
    }

    /**
     * With no server address, the host of the resolved edge's URI is used to look up the key.
     */
    private String resolveAccessKey(
            AccessKeyRegistry accessKeyRegistry,
            @Nullable ServerAddress dvServerAddress,
            RequestAddress edgeAddress
    ) {
        return getAccessKey(
                accessKeyRegistry,
                Optional.ofNullable(dvServerAddress).orElseGet(() -> ServerAddress.of(edgeAddress.uri))
        );
    }

    /**
     * Uses the configured edge address directly when one is given; otherwise the resolver finds an
     * edge from the server address. An EdgeLocator event brackets the attempt.
     */
    private ConnectedEdge connect(
            @Nullable ServerAddress dvServerAddress,
            AccessKeyRegistry accessKeyRegistry,
            ConsoleMessageLogger feedbackReporter,
            ConsoleLogger consoleLogger
    ) {
        EdgeResolver resolver = new EdgeResolver(accessKeyRegistry, feedbackReporter, serverOptions.allowUntrustedServer);
        EdgeLocator locator = new EdgeLocator();
        locator.begin();
        ConnectedEdge edge = null;
        // edge stays null if resolution throws, so the finally block can still record the attempt.
        try {
            ServerAddress providedEdge = serverOptions.edgeAddress();

            if (providedEdge != null) {
                edge = resolver.resolveDirect(providedEdge);
                consoleLogger.printFormat("Connecting to Develocity Edge at %s", providedEdge.getUrl());
            } else {
                edge = resolver.resolve(dvServerAddress, consoleLogger);
                RequestAddress edgeAddress = edge.address();
                consoleLogger.printFormat("Connecting to Develocity Edge at %s", edgeAddress.uri);
            }

            return edge;
        } finally {
            // Runs on success and on failure. The edge address comes from the option when given,
            // else from the resolved edge, else null after a failed resolve.
            if (locator.shouldCommit()) {
                ServerAddress providedEdge = serverOptions.edgeAddress();
                locator.dvAddress = dvServerAddress != null ? dvServerAddress.getUrl() : null;
                if (providedEdge != null) {
                    locator.edgeAddress = providedEdge.getUrl();
                } else {
                    locator.edgeAddress = edge != null ? edge.address().toAsciiString() : null;
                }

                locator.commit();
            }
        }
    }

    /**
     * The lookup uses only the host part of the address; a missing key is reported as a picocli
     * parameter error naming that host.
     */
    private String getAccessKey(AccessKeyRegistry accessKeyRegistry, ServerAddress dvServerAddress) {
        return accessKeyRegistry.findAccessKeyForHost(dvServerAddress.getHost()).orElseThrow(() ->
                new CommandLine.ParameterException(
                        new CommandLine(this),
                        "No access key found for Develocity server: " + dvServerAddress.getHost()
                )
        );
    }

    /**
     * Each call builds a new logger over the shared console, with the current verbose flag.
     */
    private ConsoleLogger createConsoleLogger() {
        return new ConsoleLogger(console, reportingOptions.verbose);
    }

    /**
     * Yields two format arguments: the count and the word form that Strings.pluralize picks for
     * that count.
     */
    static Stream<Object> formatCount(long number, String singular) {
        return Stream.of(number, Strings.pluralize(number, singular));
    }

    /**
     * Same as formatCount, but the caller supplies the plural form instead of having it derived.
     */
    static Stream<Object> formatCountPlural(long number, String singular, String plural) {
        return Stream.of(number, Strings.pluralize(number, singular, plural));
    }

    /**
     * Called by runWithHandler before the failure is turned into an ExitException, e.g. to report
     * the error.
     */
    @FunctionalInterface
    interface ExceptionHandler {
        void onException(CommandException e);
    }

    /**
     * Called by runWithTimeout before the command-timeout error is thrown.
     */
    @FunctionalInterface
    interface TimeoutHandler {
        void onTimeout();
    }

}
