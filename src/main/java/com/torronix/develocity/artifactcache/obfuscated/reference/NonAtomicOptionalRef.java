/*
 * Non-thread-safe OptionalRef. OptionalRef's value-level get and set defaults all go through the
 * two methods below.
 */
package com.torronix.develocity.artifactcache.obfuscated.reference;

import static com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions.requireNonNull;

import java.util.Optional;

final class NonAtomicOptionalRef<T> implements OptionalRef<T> {

    private Optional<T> value;

    NonAtomicOptionalRef(Optional<T> optional) {
        this.value = optional;
    }

    @Override
    public void set(Optional<T> value) {
        // Emptiness is Optional.empty(), the value clear() passes here; a null Optional is
        // rejected.
        this.value = requireNonNull(value);
    }

    @Override
    public Optional<T> getOptional() {
        return value;
    }

    @Override
    public String toString() {
        return "NonAtomicOptionalRef{" + value + '}';
    }

}
