/*
 * Implements StyledLogger purely by forwarding. Each method, including the capability queries
 * supportsStyling and isInteractive, asks the supplier for a target, passes the arguments through
 * unchanged and returns the target's answer.
 */
package com.torronix.develocity.artifactcache.obfuscated.logging;

import java.util.function.Supplier;

/**
 * Calls the supplier on every call, so the target can be swapped or provided after construction;
 * it must return a non-null StyledLogger whenever something is logged.
 */
public final class DelegatingLogger implements StyledLogger {

    private final Supplier<StyledLogger> supplier;

    public DelegatingLogger(Supplier<StyledLogger> delegate) {
        this.supplier = delegate;
    }

    @Override
    public void info(String message) {
        supplier.get().info(message);
    }

    @Override
    public void info(String message, Throwable throwable) {
        supplier.get().info(message, throwable);
    }

    /**
     * The style is passed on as is, and the target decides whether to use it; PrintStreamLogger,
     * for example, drops it.
     */
    @Override
    public void info(Style style, String message) {
        supplier.get().info(style, message);
    }

    @Override
    public void error(String message) {
        supplier.get().error(message);
    }

    @Override
    public void error(String s, Throwable throwable) {
        supplier.get().error(s, throwable);
    }

    @Override
    public void warn(String message) {
        supplier.get().warn(message);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        supplier.get().warn(message, throwable);
    }

    @Override
    public void debug(String message) {
        supplier.get().debug(message);
    }

    @Override
    public void debug(String message, Throwable throwable) {
        supplier.get().debug(message, throwable);
    }

    @Override
    public boolean supportsStyling() {
        // Reflects the current target, so two calls can answer differently if the supplier
        // switches between, say, a NullLogger and a PrintStreamLogger.
        return supplier.get().supportsStyling();
    }

    @Override
    public boolean isInteractive() {
        return supplier.get().isInteractive();
    }

}
