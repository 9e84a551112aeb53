/*
 * Static helpers for null-tolerant mapping and for building, converting and combining
 * java.util.Optional values. Each method works alone with no shared state, and the Supplier-taking
 * ones call the supplier only on the branch that needs a value.
 */
package com.torronix.develocity.artifactcache.obfuscated.functional;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public final class Optionals {

    @Nullable
    public static <T, O> O mapNullable(@Nullable T nullableVal, Function<? super T, ? extends O> mapper) {
        if (nullableVal == null) {
            return null;
        }
        return mapper.apply(nullableVal);
    }

    public static <T> Optional<T> optionalOf(T value) {
        return Optional.of(value);
    }

    /**
     * Unlike mapNullable, never yields null for a null input: orElseGet supplies the fallback, and
     * it is called only in that case.
     */
    public static <T, O> O mapNullableOr(@Nullable T nullableVal, Function<? super T, ? extends O> mapper, Supplier<? extends O> orElseGet) {
        if (nullableVal == null) {
            return orElseGet.get();
        }
        return mapper.apply(nullableVal);
    }

    public static OptionalLong toOptionalLong(Optional<Long> opt) {
        // Converts a boxed Optional<Long> to the primitive OptionalLong, keeping emptiness.
        return opt.map(OptionalLong::of).orElseGet(OptionalLong::empty);
    }

    /**
     * The supplier runs only when predicate is true, so it may do work that is valid only under
     * that condition.
     */
    public static <T> Optional<T> optionalIf(boolean predicate, Supplier<T> value) {
        return predicate ? Optional.of(value.get()) : Optional.empty();
    }

    public static <T> Optional<T> flatOptionalIf(boolean predicate, Supplier<Optional<T>> value) {
        return predicate ? value.get() : Optional.empty();
    }

    /**
     * Catches Throwable, so Errors as well as exceptions become an empty result; a factory
     * returning null also gives empty, because Optional.of throws inside the try.
     */
    public static <T> Optional<T> attempt(Supplier<T> factory) {
        try {
            return Optional.of(factory.get());
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * Identity map that only changes the static type from a subtype to its supertype.
     */
    public static <T, U extends T> Optional<T> widen(Optional<U> opt) {
        return opt.map(t -> t);
    }

    public static <T, U, V> Optional<V> zip(Optional<T> tOpt, Optional<U> uOpt, BiFunction<T, U, V> mapper) {
        // Present only when both inputs are present, e.g. zip(Optional.of(2), Optional.of(3),
        // Integer::sum) gives Optional.of(5); if either is empty the mapper is not called.
        return tOpt.flatMap(t -> uOpt.map(u -> mapper.apply(t, u)));
    }

    private Optionals() {
    }

}
