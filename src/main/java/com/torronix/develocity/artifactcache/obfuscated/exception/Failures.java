package com.torronix.develocity.artifactcache.obfuscated.exception;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

/**
 * Aggregates multiple potential failures, for convenience.
 *
 * <p>Failures are collected and thrown together, only if any occurred.
 */
public final class Failures {

    @FunctionalInterface
    public interface ThrowingRunnable<E extends Throwable> {
        void run() throws E;
    }

    @FunctionalInterface
    public interface ThrowingConsumer<T, E extends Throwable> {
        void accept(T t) throws E;
    }

    /**
     * Creates an empty collector of failures.
     */
    public static Failures create() {
        return new Failures();
    }

    /**
     * The first failure added; later ones are attached to it as suppressed exceptions.
     */
    private @Nullable Throwable failure;

    public Failures add(Throwable e) {
        // Adding the same throwable twice makes addSuppressed throw IllegalArgumentException,
        // since self-suppression is not allowed.
        if (failure == null) {
            failure = e;
        } else {
            failure.addSuppressed(e);
        }
        return this;
    }

    private <T, E extends Throwable> void runSafely(T t, ThrowingConsumer<T, E> consumer) {
        // Catches Throwable, so errors are collected too instead of propagating.
        try {
            consumer.accept(t);
        } catch (Throwable e) {
            add(e);
        }
    }

    public <E extends Throwable> Failures run(ThrowingRunnable<E> runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            add(e);
        }
        return this;
    }

    /**
     * Close safely. A {@code null} resource may be provided.
     */
    public Failures close(@Nullable AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            add(e);
        }
        return this;
    }

    /**
     * Close each resource safely. Any failures will be collected to be thrown all at once.
     * Null resources are ignored.
     */
    public Failures closeAll(Iterable<? extends @Nullable AutoCloseable> closeables) {
        // Each close runs even after an earlier one fails.
        closeables.forEach(this::close);
        return this;
    }

    /**
     * Close each resource safely. Any failures will be collected to be thrown all at once.
     * Null resources are ignored.
     */
    @SafeVarargs
    public final <T extends @Nullable AutoCloseable> Failures closeAll(T... closeables) {
        for (T closeable : closeables) {
            close(closeable);
        }
        return this;
    }

    /**
     * Operate on each element safely. Any failures will be collected to be thrown all at once.
     */
    public <T, E extends Throwable> Failures forEachSafely(Iterable<T> elements, ThrowingConsumer<? super T, E> op) {
        // Every element is processed; a failure for one does not skip the rest.
        elements.forEach(element -> runSafely(element, op));
        return this;
    }

    /**
     * Throws any captured failures.
     */
    public void throwIfFailed() {
        // The failure is kept after throwing, so a second call throws again. Nothing is thrown if
        // every step succeeded.
        if (failure != null) {
            throw Exceptions.unchecked(failure);
        }
    }
}
