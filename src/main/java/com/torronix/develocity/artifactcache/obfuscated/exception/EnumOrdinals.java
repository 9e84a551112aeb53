/*
 * Gives an enum constant's ordinal as a boxed Integer, passing null through as null.
 */
package com.torronix.develocity.artifactcache.obfuscated.exception;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

public final class EnumOrdinals {

    public static @Nullable Integer ordinalOf(@Nullable Enum<?> enumValue) {
        return enumValue == null ? null : enumValue.ordinal();
    }

    private EnumOrdinals() {}
}
