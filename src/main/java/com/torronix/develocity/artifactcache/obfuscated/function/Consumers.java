/*
 * Inline helpers that run an action on a value or transform it within one expression. tap returns
 * its input unchanged after the action, while map and mapToInt return the function's result.
 */
package com.torronix.develocity.artifactcache.obfuscated.function;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;

public final class Consumers {

    // Mirrors the Kotlin "also"/"let" stdlib functions.

    public static <T> T tap(T value, Consumer<T> action) {
        action.accept(value);
        return value;
    }

    public static <S, R> R map(S from, Function<S, R> mapping) {
        return mapping.apply(from);
    }

    public static <S> int mapToInt(S value, ToIntFunction<S> mapping) {
        return mapping.applyAsInt(value);
    }

    private Consumers() {}
}
