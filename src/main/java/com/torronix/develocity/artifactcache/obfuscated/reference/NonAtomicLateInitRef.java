package com.torronix.develocity.artifactcache.obfuscated.reference;

import static com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions.checkState;
import static com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions.requireNonNull;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

/**
 * A late-init reference that is not thread safe.
 *
 * @param <T> the type of object referred to by this reference.
 * @see LateInitRef
 */
final class NonAtomicLateInitRef<T> implements LateInitRef<T> {
    /**
     * Null marks the uninitialized state, so null can never be stored as a value.
     */
    private @Nullable T value;

    @Override
    public T get() {
        checkState(value != null, () -> "late-init ref has not been initialized");
        return value;
    }

    @Override
    public void initialize(T item) {
        // The check runs before assignment, so a second initialize fails and the existing value
        // stays.
        checkState(value == null, () -> "late-init ref has already been initialized");
        value = requireNonNull(item);
    }

    @Override
    public boolean isEmpty() {
        return value == null;
    }

    @Override
    public String toString() {
        return "NonAtomicLateInitRef{" + value + '}';
    }

}
