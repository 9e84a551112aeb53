package com.torronix.develocity.artifactcache.obfuscated.reference;

import java.util.function.Function;

/**
 * A {@link Ref} that is both {@link LateInitRef} and {@link MutableRef}.
 *
 * @param <T> the type of value held by the reference.
 * @see Ref
 */
public interface ValueRef<T> extends LateInitRef<T>, MutableRef<T> {

    /**
     * Updates the value according to the given {@code function} and returns the new value.
     * If uninitialized, the ref is initialized with {@code value} and returns {@code value}.
     *
     * @param value          the value to initialize the ref with, if uninitialized.
     * @param updateFunction the function used to derive the updated value.
     * @return the new value.
     * @see ValueRef#updateAndGet(Function)
     */
    default T updateOrInit(T value, Function<? super T, ? extends T> updateFunction) {
        // Check and act are separate steps, so this is not atomic. On first use, updateFunction is
        // not applied: updateOrInit(1, x -> x + 1) returns 1, then 2 on the next call.
        if (isInitialized()) {
            return updateAndGet(updateFunction);
        } else {
            initialize(value);
            return value;
        }
    }

}
