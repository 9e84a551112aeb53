/*
 * Two-way lookup between the constants of two enum types, filled either by a caller's spec or by
 * matching constant names. The constructor checks that every target constant is reached and
 * derives the reverse map from the forward one. A lookup in either direction returns null for a
 * key that has no entry.
 */
package com.torronix.develocity.artifactcache.obfuscated.exception;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class EnumMapping<A extends Enum<A>, B extends Enum<B>> {

    private final Map<A, B> forward;
    private final Map<B, A> reverse;

    /**
     * The spec fills a fresh HashMap, which then becomes the forward map itself.
     */
    public static <A extends Enum<A>, B extends Enum<B>> EnumMapping<A, B> build(Consumer<HashMap<A, B>> spec) {
        HashMap<A, B> map = new HashMap<>();
        spec.accept(map);
        return new EnumMapping<>(map);
    }

    public static <A extends Enum<A>, B extends Enum<B>> EnumMapping<A, B> of(Class<A> aClass, Class<B> bClass) {
        return of(aClass, bClass, Collections.emptySet());
    }

    /**
     * Each A constant that is not excluded is paired with the B constant of the same name;
     * Enum.valueOf throws IllegalArgumentException when B has no such name.
     */
    public static <A extends Enum<A>, B extends Enum<B>> EnumMapping<A, B> of(Class<A> aClass, Class<B> bClass, Set<A> aUnmappedValues) {
        return EnumMapping.build(bldr -> {
            for (A aValue : aClass.getEnumConstants()) {
                if (!aUnmappedValues.contains(aValue)) {
                    bldr.put(aValue, Enum.valueOf(bClass, aValue.name()));
                }
            }
        });
    }

    private EnumMapping(Map<A, B> map) {
        this.forward = validate(map);
        // Collectors.toMap throws IllegalStateException if two A keys share one B value, so the
        // mapping must be one-to-one.
        this.reverse = map.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
    }

    // Every constant of the target enum must be mapped to.
    private static <A extends Enum<A>, B extends Enum<B>> Map<A, B> validate(Map<A, B> map) {
        // The target type is taken from the first entry's value, so an empty map throws
        // NoSuchElementException here.
        Class<B> bDeclaringClass = map.entrySet().iterator().next().getValue().getDeclaringClass();
        Collection<B> bValues = map.values();
        for (B t : bDeclaringClass.getEnumConstants()) {
            Preconditions.checkState(bValues.contains(t), () -> "Missing mapping for " + bDeclaringClass.getName() + "." + t);
        }
        return map;
    }

    public @Nullable A reverseLookup(@Nullable B value) {
        return reverse.get(value);
    }

    public @Nullable B lookup(@Nullable A value) {
        return forward.get(value);
    }
}
