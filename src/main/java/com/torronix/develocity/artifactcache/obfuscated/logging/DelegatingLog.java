/*
 * Forwards each Log call to whatever Log the supplier returns at that moment, so the target can be
 * chosen or changed after construction.
 */
package com.torronix.develocity.artifactcache.obfuscated.logging;

import java.util.function.Supplier;

public final class DelegatingLog implements Log {

    /**
     * Queried once per logging call and never cached here; a null result makes the forwarded call
     * throw a NullPointerException.
     */
    private final Supplier<Log> supplier;

    public DelegatingLog(Supplier<Log> delegate) {
        this.supplier = delegate;
    }

    @Override
    public void info(String message) {
        supplier.get().info(message);
    }

    @Override
    public void error(String message) {
        supplier.get().error(message);
    }

    @Override
    public void warn(String message) {
        supplier.get().warn(message);
    }

    @Override
    public void debug(String message) {
        supplier.get().debug(message);
    }

    @Override
    public void info(String message, Throwable throwable) {
        supplier.get().info(message, throwable);
    }

    @Override
    public void lifecycle(String message) {
        supplier.get().lifecycle(message);
    }

}
