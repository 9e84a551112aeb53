/*
 * Supplier that calls its delegate on the first get and returns the stored result afterwards,
 * using double-checked locking on the instance.
 */
package com.torronix.develocity.artifactcache.obfuscated.function;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.function.Supplier;

public class LazySupplier<T> implements Supplier<T> {
    private final Supplier<T> delegate;
    /**
     * value is written before this volatile flag is set, so a thread that reads true also sees the
     * stored value, even when it is null.
     */
    private volatile boolean initialized;

    @Nullable
    private T value;

    public static <T> LazySupplier<T> of(Supplier<T> delegate) {
        return new LazySupplier<>(delegate);
    }

    private LazySupplier(Supplier<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T get() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    // If the delegate throws, initialized stays false and the next get calls the
                    // delegate again.
                    value = delegate.get();
                    initialized = true;
                }
            }
        }
        return value;
    }
}
