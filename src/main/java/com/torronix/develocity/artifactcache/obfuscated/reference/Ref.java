package com.torronix.develocity.artifactcache.obfuscated.reference;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * A simple reference that may be immutable, mutable, late-init, or any other kind of simple value reference.
 *
 * @param <T> the type of object referred to by this reference.
 */
public interface Ref<T> extends Supplier<T> {

    /**
     * Instantiates a new optional ref that is empty
     *
     * @return an empty optional reference
     * @see OptionalRef
     * @see Ref#optionalRefOf(Optional)
     */
    static <T> OptionalRef<T> newOptionalRef() {
        return optionalRefOf(Optional.empty());
    }

    /**
     * The given Optional is held as it is and not copied.
     */
    static <T> OptionalRef<T> optionalRefOf(Optional<T> optional) {
        return new NonAtomicOptionalRef<>(optional);
    }

    /**
     * Instantiates a mutable reference that is not thread-safe.
     *
     * @see MutableRef
     * @see Ref#atomicMutableOf(Object)
     */
    static <T> MutableRef<T> nonAtomicMutableOf(T value) {
        return new NonAtomicMutableRef<>(value);
    }

    /**
     * Instantiates a mutable reference that is thread-safe.
     *
     * @see MutableRef
     * @see AtomicMutableRef
     * @see Ref#nonAtomicMutableOf(Object)
     */
    static <T> MutableRef<T> atomicMutableOf(T value) {
        return new AtomicMutableRef<>(value);
    }

    /**
     * Instantiates an empty late-init reference.
     *
     * @see LateInitRef
     * @see NonAtomicLateInitRef
     */
    static <T> LateInitRef<T> lateInitOf() {
        // The returned ref is empty and not thread-safe, and it can be initialized only once.
        return new NonAtomicLateInitRef<>();
    }

    /**
     * Instantiates an empty value reference that may be initialized with
     * a late-init value, or a mutable value.
     *
     * @see ValueRef
     */
    static <T> ValueRef<T> deferredOf() {
        // The returned ref is empty and not thread-safe. Its first set or initialize gives it a
        // value, and later sets replace it.
        return new DeferredMutableRef<>();
    }

    /**
     * Builds a simple non-mutable ref for the given value
     *
     * @see Ref
     */
    static <T> Ref<T> constantOf(T value) {
        // The captured value is returned on every get. Nothing here checks for null, unlike the
        // mutable refs.
        return () -> value;
    }

    /**
     * Returns the referenced value.
     *
     * @return the referenced value.
     * @see LateInitRef
     */
    @Override
    T get();

}
