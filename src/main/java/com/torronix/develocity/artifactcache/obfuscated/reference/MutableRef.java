package com.torronix.develocity.artifactcache.obfuscated.reference;

import java.util.function.Function;

/**
 * This is a Ref whose value can be replaced. The defaults below are separate get and set calls and
 * are not atomic; AtomicMutableRef overrides them.
 */
public interface MutableRef<T> extends Ref<T> {

    /**
     * Sets the value of this reference, replacing the previous value if any.
     *
     * @param value the new value.
     */
    void set(T value);

    /**
     * Gets the currently referenced value.
     *
     * @return the referenced value.
     */
    @Override
    T get();

    /**
     * Sets the reference to a new value and returns the old value.
     *
     * @param newValue the new value to set.
     * @return the old value.
     * @see MutableRef#set(Object)
     */
    default T getAndSet(T newValue) {
        // A set by another thread between these two steps would be lost.
        T oldValue = get();
        set(newValue);
        return oldValue;
    }

    /**
     * Updates the ref's value according to the given {@code function}.
     *
     * @param updateFunction the function used to derive the updated value.
     */
    default void update(Function<? super T, ? extends T> updateFunction) {
        set(updateFunction.apply(get()));
    }

    /**
     * Updates the ref's value according to the given {@code function} and returns the new value.
     *
     * @param updateFunction the function used to derive the updated value.
     * @return the new value.
     * @see MutableRef#update(Function)
     */
    default T updateAndGet(Function<? super T, ? extends T> updateFunction) {
        // The function is applied once to the current value, and its result is both stored and
        // returned.
        T value = updateFunction.apply(get());
        set(value);
        return value;
    }

    /**
     * Updates the ref's value according to the given {@code function} and returns the old value.
     *
     * @param updateFunction the function used to derive the updated value.
     * @return the old value.
     * @see MutableRef#update(Function)
     */
    default T getAndUpdate(Function<? super T, ? extends T> updateFunction) {
        // The returned value is the one the function received.
        T oldValue = get();
        set(updateFunction.apply(oldValue));
        return oldValue;
    }
}
