package com.torronix.develocity.artifactcache.obfuscated.enums;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class EnumUtils {

    private EnumUtils() {}

    /**
     * Finds the enum value of the given type with the given name, throwing an {@link IllegalArgumentException}
     * if no such value exists.
     *
     * <p>This method respects Jackson's {@link JsonProperty @JsonProperty} and {@link JsonAlias @JsonAlias}
     * annotations, if they are present.
     */
    public static <E extends Enum<E>> E requireEnum(Class<E> enumType, String name) {
        // findEnum already throws on conflicting names, so this adds only the not-found case. A
        // null name also ends up here.
        @Nullable E result = findEnum(enumType, name);
        if (result == null) {
            throw new IllegalArgumentException("No enum value of " + enumType + " found for name \"" + name + "\"");
        }
        return result;
    }

    /**
     * Finds the enum value of the given type with the given name, returning null if no such value exists.
     *
     * <p>This method respects Jackson's {@link JsonProperty @JsonProperty} and {@link JsonAlias @JsonAlias}
     * annotations, if they are present.
     */
    @Nullable
    public static <E extends Enum<E>> E findEnum(Class<E> enumType, String name) {
        // The loop never stops at the first hit, so every constant is checked. A name shared by
        // two constants fails, even when one of them uses it only as an alias. A constant matching
        // both by its own name and its own alias is not a conflict.
        @Nullable E result = null;
        for (E enumValue : enumType.getEnumConstants()) {
            // Compares against the @JsonProperty value when one is present, so the plain constant
            // name no longer matches once a property is set.
            if (nameOf(enumValue).equals(name)) {
                if (result != null && result != enumValue) {
                    throw new IllegalStateException("Conflicting enum values found for name \"" + name + "\": " + result + ", " + enumValue);
                }
                result = enumValue;
            }
            JsonAlias alias = annotationOf(enumValue, JsonAlias.class);
            if (alias != null) {
                for (String aliasValue : alias.value()) {
                    if (aliasValue.equals(name)) {
                        if (result != null && result != enumValue) {
                            throw new IllegalStateException("Conflicting enum values found for name \"" + name + "\": " + result + ", " + enumValue);
                        }
                        result = enumValue;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets the set of all names associated with the enum type, including their {@link JsonProperty properties} and {@link JsonAlias aliases}.
     */
    public static Set<String> namesOf(Class<? extends Enum<?>> enumType) {
        return namesOf(Arrays.asList((Enum<?>[]) enumType.getEnumConstants()));
    }

    /**
     * The set of all names associated with the enum values, including their {@link JsonProperty properties} and {@link JsonAlias aliases}.
     */
    public static Set<String> namesOf(Iterable<Enum<?>> enumConstants) {
        // Insertion order follows constant declaration order, and a name repeated across constants
        // appears once.
        Set<String> result = new LinkedHashSet<>();
        for (Enum<?> enumValue : enumConstants) {
            result.add(nameOf(enumValue));
            JsonAlias alias = annotationOf(enumValue, JsonAlias.class);
            if (alias != null) {
                result.addAll(Arrays.asList(alias.value()));
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * The name of the enum value as defined by its {@link JsonProperty}, or the
     * string value of the enum value if the property isn't annotated.
     */
    public static String nameOf(Enum<?> enumValue) {
        JsonProperty property = annotationOf(enumValue, JsonProperty.class);
        return property != null ? property.value() : enumValue.name();
    }

    @Nullable
    private static <T extends Annotation> T annotationOf(Enum<?> enumValue, Class<T> annotationType) {
        // For a constant with its own body getClass() is a subclass; getField still finds the
        // public constant field declared on the enum class.
        @SuppressWarnings("rawtypes") Class enumClass = enumValue.getClass();
        try {
            //noinspection unchecked
            return enumClass.getField(enumValue.name()).getAnnotation(annotationType);
        } catch (NoSuchFieldException e) {
            // Should not happen for a proper enum.
            throw new RuntimeException(e);
        }
    }
}
