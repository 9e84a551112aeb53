package com.torronix.develocity.artifactcache.obfuscated.exception;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.lang.reflect.Constructor;
import java.util.Objects;
import java.util.function.Consumer;

public final class ObjectUtils {

    private ObjectUtils() {}

    /**
     * Tests the two objects for equality according to the following rules:
     * <ul>
     *     <li>Two {@code null} values are deemed equal.
     *     <li>If the first argument is not {@code null}, {@code Object.equals()} is executed.
     * </ul>
     */
    public static boolean equal(@Nullable Object object, @Nullable Object other) {
        // Also true when both are null, and false when only one is.
        return Objects.equals(object, other);
    }

    public static boolean notEqual(@Nullable Object object, @Nullable Object other) {
        return !equal(object, other);
    }

    /**
     * Whether the two objects are the same object.
     */
    public static boolean same(@Nullable Object object, @Nullable Object other) {
        // Compares reference identity, so equal but distinct objects give false.
        return object == other;
    }

    public static boolean notSame(@Nullable Object object, @Nullable Object other) {
        return !same(object, other);
    }

    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    public static <T> T newInstance(Class<T> clazz) {
        try {
            // Needs a no-argument constructor; without setAccessible a private one fails with
            // IllegalAccessException. Every reflective failure goes through Exceptions.unchecked,
            // including one thrown by the constructor, which arrives inside
            // InvocationTargetException.
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw Exceptions.unchecked(e);
        }
    }

    public static <T> T peek(T object, Consumer<? super T> consumer) {
        // Behaves the same as Consumers.tap.
        consumer.accept(object);
        return object;
    }
}
