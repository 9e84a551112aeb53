package com.torronix.develocity.artifactcache.obfuscated.reference;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * This is a MutableRef whose value may be absent, held as an Optional.
 */
public interface OptionalRef<T> extends MutableRef<T> {

    @Override
    default T get() throws NoSuchElementException {
        // An empty ref throws NoSuchElementException here.
        return getOptional().get();
    }

    default T getValue() {
        return get();
    }

    default <X extends Throwable> T orThrow(Supplier<? extends X> exceptionSupplier) throws X {
        return getOptional().orElseThrow(exceptionSupplier);
    }

    void set(Optional<T> value);

    Optional<T> getOptional();

    /**
     * Optional.of rejects null. Use setNullable or clear to make the ref empty.
     */
    @Override
    default void set(T item) {
        set(Optional.of(item));
    }

    /**
     * A null item empties the ref instead of failing.
     */
    default void setNullable(@Nullable T item) {
        set(Optional.ofNullable(item));
    }

    default boolean isEmpty() {
        return !getOptional().isPresent();
    }

    default boolean isPresent() {
        return getOptional().isPresent();
    }

    default void ifPresent(Consumer<? super T> action) {
        getOptional().ifPresent(action);
    }

    default <O> Optional<O> map(Function<? super T, ? extends O> function) {
        return getOptional().map(function);
    }

    default T orElse(T value) {
        return getOptional().orElse(value);
    }

    default @Nullable T orNull() {
        return getOptional().orElse(null);
    }

    /**
     * Sets the reference to empty
     */
    default void clear() {
        set(Optional.empty());
    }

    /**
     * Sets the reference to empty and returns the old optional.
     *
     * @return the old optional.
     * @see OptionalRef#clear()
     */
    default Optional<T> getAndClear() {
        // The previous Optional is returned, and it is empty if the ref was already clear.
        return getAndSetOptional(Optional.empty());
    }

    default Optional<T> getAndSetOptional(Optional<T> value) {
        Optional<T> oldOptional = getOptional();
        set(value);
        return oldOptional;
    }

    /**
     * The value goes through set(T), so null is rejected. The old Optional is read first and
     * returned.
     */
    default Optional<T> getAndSetValue(T value) {
        Optional<T> oldOptional = getOptional();
        set(value);
        return oldOptional;
    }

    /**
     * Update the ref's optional according to the given {@code updateFunction}.
     *
     * @param updateFunction the function used to derive the updated value.
     */
    default void updateOptional(Function<? super Optional<T>, ? extends Optional<T>> updateFunction) {
        set(updateFunction.apply(getOptional()));
    }

    /**
     * Updates the ref's optional according to the given {@code updateFunction} and returns the new optional.
     *
     * @param updateFunction the function used to derive the updated value.
     * @return the new value.
     * @see OptionalRef#updateOptional(Function)
     */
    default Optional<T> updateAndGetOptional(Function<? super Optional<T>, ? extends Optional<T>> updateFunction) {
        // The function receives the current Optional, possibly empty, and must return a non-null
        // Optional.
        Optional<T> optional = updateFunction.apply(getOptional());
        set(optional);
        return optional;
    }

    /**
     * Updates the ref's optional according to the given {@code updateFunction} and returns the original optional.
     *
     * @param updateFunction the function used to derive the updated value.
     * @return the old optional.
     * @see OptionalRef#updateOptional(Function)
     */
    default @Nullable Optional<T> getAndUpdateOptional(Function<? super Optional<T>, ? extends Optional<T>> updateFunction) {
        // The Optional that was current before the update is returned.
        Optional<T> oldValue = getOptional();
        set(updateFunction.apply(oldValue));
        return oldValue;
    }

}
