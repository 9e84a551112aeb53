package com.torronix.develocity.artifactcache.obfuscated.reference;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * This is a Ref that starts empty and receives its value once, through initialize.
 */
public interface LateInitRef<T> extends Ref<T> {

    /**
     * Returns an optional containing the referenced value, if present.
     */
    default Optional<T> toOptional() {
        // Optional.of rejects null, so get must return a non-null value once the ref is
        // initialized.
        return isEmpty() ? Optional.empty() : Optional.of(get());
    }

    default Stream<T> toStream() {
        return isEmpty() ? Stream.empty() : Stream.of(get());
    }

    /**
     * Initialize the reference with a value.
     *
     * @param item the value to use.
     */
    void initialize(T item);

    /**
     * Returns {@code true} if the reference has not been initialized, {@code false} otherwise.
     */
    boolean isEmpty();

    /**
     * Returns {@code true} if the reference has been initialized, {@code false} otherwise.
     */
    default boolean isInitialized() {
        return !isEmpty();
    }

    /**
     * Gets the value from the reference if it has been initialized. If not, the value
     * is sourced using the {@code initSupplier} and used to initialize the reference.
     *
     * @param initSupplier the {@link Supplier} used to obtain the value to initialize,
     *                     if the reference is initially uninitialized.
     * @return the initialized value.
     */
    default T getOrInit(Supplier<? extends T> initSupplier) {
        // The supplier runs only while the ref is empty. The check and the initialize call are
        // separate steps and are not atomic.
        if (isInitialized())
            return get();
        T value = initSupplier.get();
        initialize(value);
        return value;
    }

    /**
     * Initialize or update the reference depending on its initialization state.
     *
     * @param item              the item to initialize the reference with, if uninitialized.
     * @param updateApplicator  the {@link BiConsumer} used to apply the update, if already initialized.
     *                          The arguments to the {@link BiConsumer#accept(Object, Object)} method are the previously
     *                          referenced value, followed by the {@code item}.
     * @see LateInitRef#initialize(Object)
     */
    default void setOrApply(T item, BiConsumer<? super T, ? super T> updateApplicator) {
        // When initialized, the ref keeps its current object. updateApplicator must change that
        // object in place for the update to take effect.
        if (isInitialized())
            updateApplicator.accept(get(), item);
        else
            initialize(item);
    }

    /**
     * Returns the initialized value, otherwise it returns {@code supplier.get()}.
     */
    default T getOrSupply(Supplier<? extends T> supplier) {
        // Unlike getOrInit, the supplied value is not stored, and the supplier runs again on every
        // call while the ref is empty.
        return isInitialized() ? get() : supplier.get();
    }

    /**
     * Returns the initialized value, otherwise it returns {@code other}.
     */
    default T getOr(T other) {
        return isInitialized() ? get() : other;
    }

    @Nullable
    default T getOrNull() {
        return isInitialized() ? get() : null;
    }

}
