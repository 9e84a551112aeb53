/*
 * Thread-safe MutableRef backed by an AtomicReference, which rejects null on every write. It
 * overrides each read-modify-write default so the whole step happens atomically.
 */
package com.torronix.develocity.artifactcache.obfuscated.reference;

import static com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions.requireNonNull;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

final class AtomicMutableRef<T> implements MutableRef<T> {

    private final AtomicReference<T> value;

    AtomicMutableRef(T value) {
        this.value = new AtomicReference<>(requireNonNull(value));
    }

    @Override
    public void set(T value) {
        this.value.set(requireNonNull(value));
    }

    @Override
    public T get() {
        return value.get();
    }

    @Override
    public T getAndSet(T value) {
        return this.value.getAndSet(requireNonNull(value));
    }

    @Override
    public void update(Function<? super T, ? extends T> function) {
        // Delegates to updateAndGet because the interface default would call get and then set as
        // two separate steps.
        updateAndGet(function);
    }

    @Override
    public T updateAndGet(Function<? super T, ? extends T> function) {
        // AtomicReference may call the function more than once under contention, so it should have
        // no side effects. A null result throws before anything is stored.
        return value.updateAndGet(it -> requireNonNull(function.apply(it)));
    }

    @Override
    public T getAndUpdate(Function<? super T, ? extends T> function) {
        return value.getAndUpdate(it -> requireNonNull(function.apply(it)));
    }

    @Override
    public String toString() {
        return "AtomicMutableRef{" + value.get() + '}';
    }

}
