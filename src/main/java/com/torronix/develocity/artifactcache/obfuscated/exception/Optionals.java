/*
 * Narrows an object to a type, giving an empty Optional when it is null or not an instance.
 */
package com.torronix.develocity.artifactcache.obfuscated.exception;

import java.util.Optional;

public final class Optionals {

    private Optionals() {}

    public static <T> Optional<T> castIfInstance(Class<T> clazz, Object obj) {
        return clazz.isInstance(obj)
                ? Optional.of(clazz.cast(obj))
                : Optional.empty();
    }

}
