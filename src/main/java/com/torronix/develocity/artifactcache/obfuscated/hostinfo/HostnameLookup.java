package com.torronix.develocity.artifactcache.obfuscated.hostinfo;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.support.HelpLinks;
import com.torronix.develocity.artifactcache.obfuscated.os.OperatingSystem;
import com.torronix.enterprise.version.buildagent.BuildToolType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * Perform a host name lookup using {@link InetAddress#getLocalHost()} and give a better UX than what the JDK gives you:
 * 1) on macOS (or when forced by a system property), if the lookup takes more than a second give the user a hint on
 * what to do about it.
 * 2) start the lookup early in a background thread, so the result may already be available when it is needed.
 */
public final class HostnameLookup {
    private static final long SLOW_THRESHOLD_NANOS = Duration.ofSeconds(1).toNanos();
    private static final String SLOW_WARNING_MESSAGE = "Resolving local hostname is slow";
    /**
     * Holds the single lookup for the JVM; the first getInstance call creates it and so starts the
     * background thread.
     */
    private @Nullable static HostnameLookup INSTANCE;

    private final Future<String> hostnameFuture;
    private final long startNanos;
    private final String helpLink;

    /**
     * The tool type only shapes the help link, and only on the first call; later calls return the
     * existing instance whatever they pass.
     */
    public static HostnameLookup getInstance(BuildToolType toolType) {
        if (INSTANCE == null) {
            INSTANCE = new HostnameLookup(HelpLinks.slowHostnameUrl(toolType));
        }
        return INSTANCE;
    }

    /**
     * Resolve the host name, or <code>null</code> if it cannot be resolved.
     *
     * @param warningEmitter the receiver of the potential warning
     * @return the host name of the machine, or <code>null</code> if it cannot be resolved
     */
    public @Nullable String resolveHostname(Consumer<String> warningEmitter) {
        // Waits silently when the result is already in or when isSlowWarningEnabled is false. Otherwise
        // it warns at most once: before waiting if a second has already passed, or after waiting
        // if the threshold was crossed while blocked.
        if (hostnameFuture.isDone() || !isSlowWarningEnabled()) {
            return awaitHostname();
        } else {
            boolean slow = isLookupSlow();
            if (slow) {
                warningEmitter.accept(slowWarningMessage());
            }
            String hostname = awaitHostname();
            // The !slow guard keeps this to a single warning when the first check already fired.
            if (!slow && isLookupSlow()) {
                warningEmitter.accept(slowWarningMessage());
            }
            return hostname;
        }
    }

    private HostnameLookup(String helpLink) {
        this.hostnameFuture = startLookup();
        // Taken after the thread starts, so the threshold counts from about the start of the
        // lookup, including any simulated delay.
        this.startNanos = System.nanoTime();
        this.helpLink = helpLink;
    }

    private static Future<String> startLookup() {
        CompletableFuture<String> lookup = new CompletableFuture<>();
        // The future is completed with null, never exceptionally, so an unknown host and a failed
        // wait both reach callers as null.
        new Thread(() -> {
            simulateDelay();
            lookup.complete(lookupHostname());
        }, "build-scan-hostname-lookup").start();
        return lookup;
    }

    private static @Nullable String lookupHostname() {
        try {
            // A null local host maps to a null host name rather than an exception.
            return Optional.ofNullable(InetAddress.getLocalHost())
                .map(InetAddress::getHostName)
                .orElse(null);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static void simulateDelay() {
        // optional artificial delay before the lookup, in milliseconds
        String delayMillis = System.getProperty("scan.inetaddress.delay");
        if (delayMillis != null) {
            try {
                // A non-numeric or negative value throws here and is ignored, so the lookup runs
                // without delay; an interrupt just ends the delay early.
                Thread.sleep(Long.parseLong(delayMillis));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private static boolean isSlowWarningEnabled() {
        return isMacOverride() || OperatingSystem.current().isMac();
    }

    private static boolean isMacOverride() {
        return Boolean.parseBoolean(System.getProperty("scan.inetaddress.mac"));
    }

    private String slowWarningMessage() {
        return SLOW_WARNING_MESSAGE + ", see " + helpLink;
    }

    private boolean isLookupSlow() {
        // The nanoTime difference stays correct across wraparound; e.g. 1.2e9 ns elapsed is at
        // least 1e9 and counts as slow.
        return (System.nanoTime() - startNanos) >= SLOW_THRESHOLD_NANOS;
    }

    private @Nullable String awaitHostname() {
        try {
            // Blocks with no timeout until the background thread completes.
            return hostnameFuture.get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            return null;
        }
    }

}
