package com.torronix.develocity.artifactcache.obfuscated.validation;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OptionsSourceTest {

    private static String firstFailure(OptionsSource<?> source) {
        return assertThrows(IllegalArgumentException.class,
            () -> source.onFailure(failure -> new IllegalArgumentException(failure.message()))).getMessage();
    }

    @Test
    void onFailureThrowsForTheFirstFailedRuleInDeclarationOrder() {
        OptionsSource<String> source = OptionsSource.of("value")
            .require(v -> true, v -> "passes")
            .require(v -> false, v -> "first " + v)
            .check(v -> false, v -> "second");

        assertEquals("first value", firstFailure(source));
        assertDoesNotThrow(() -> OptionsSource.of("value").require(v -> true, v -> "passes")
            .onFailure(failure -> new IllegalArgumentException(failure.message())));
    }

    @Test
    void nestedRulesApplyOnlyToAPresentValueAndNameIt() {
        assertDoesNotThrow(() -> OptionsSource.of("a")
            .nested(v -> null, "data", nested -> nested.require(v -> false, v -> "not reached"))
            .onFailure(failure -> new IllegalArgumentException(failure.message())));

        assertEquals("data: bad inner", firstFailure(OptionsSource.of("a")
            .nested(v -> "inner", "data", nested -> nested.require(v -> false, v -> "bad " + v))));

    }
}
