/*
 * Mutable ref that starts empty. The first set or initialize wraps the value in a non-atomic
 * mutable ref; later sets replace the value inside that wrapper.
 */
package com.torronix.develocity.artifactcache.obfuscated.reference;

public final class DeferredMutableRef<T> implements ValueRef<T> {

    private final LateInitRef<MutableRef<T>> delegate = Ref.lateInitOf();

    @Override
    public void initialize(T item) {
        delegate.initialize(Ref.nonAtomicMutableOf(item));
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public void set(T value) {
        // Before initialization, set acts as initialize, so set never fails on an empty ref.
        if (isInitialized()) {
            delegate.get().set(value);
        } else {
            initialize(value);
        }
    }

    @Override
    public T get() {
        return delegate.get().get();
    }

}
