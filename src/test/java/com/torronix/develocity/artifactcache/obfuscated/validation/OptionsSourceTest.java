package com.torronix.develocity.artifactcache.obfuscated.validation;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    void combinedSourcesKeepTheirFailuresAndCallTheHookOnlyWhenAllAreValid() {
        AtomicBoolean called = new AtomicBoolean();
        OptionsSource<Integer> invalidOther = OptionsSource.of(1).require(v -> false, v -> "other failed");

        assertEquals("other failed", firstFailure(OptionsSource.of("a").combine(invalidOther, (a, b) -> called.set(true))));
        assertFalse(called.get());

        OptionsSource.of("a").include(OptionsSource.of(1), (a, b) -> called.set(a.equals("a") && b == 1));
        assertTrue(called.get());

        assertEquals("hook failed", firstFailure(OptionsSource.of("a").check(OptionsSource.of(1), (a, b) -> {
            throw new IllegalStateException("hook failed");
        })));
    }

    @Test
    void nestedRulesApplyOnlyToAPresentValueAndNameIt() {
        assertDoesNotThrow(() -> OptionsSource.of("a")
            .nested(v -> null, "data", nested -> nested.require(v -> false, v -> "not reached"))
            .onFailure(failure -> new IllegalArgumentException(failure.message())));

        assertEquals("data: bad inner", firstFailure(OptionsSource.of("a")
            .nested(v -> "inner", "data", nested -> nested.require(v -> false, v -> "bad " + v))));

        assertEquals("names: rejected y", firstFailure(OptionsSource.of("a")
            .validateValue(v -> v, "names", nested -> nested.checkAgainst(List.of("x", "y"), (v, item) -> {
                if (item.equals("y")) {
                    throw new IllegalArgumentException("rejected " + item);
                }
            }))));
    }
}
