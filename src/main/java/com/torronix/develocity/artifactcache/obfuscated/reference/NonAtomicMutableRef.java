/*
 * Non-thread-safe MutableRef. It keeps the interface's separate get-then-set defaults.
 */
package com.torronix.develocity.artifactcache.obfuscated.reference;

import static com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions.requireNonNull;

final class NonAtomicMutableRef<T> implements MutableRef<T> {

    private T value;

    /**
     * Null is rejected here and in set, so get never returns null.
     */
    NonAtomicMutableRef(T value) {
        this.value = requireNonNull(value);
    }

    @Override
    public void set(T value) {
        this.value = requireNonNull(value);
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public String toString() {
        return "NonAtomicMutableRef{" + value + '}';
    }

}
