/*
 * Checks that a validator reports only its first failing rule, in the order the rules were added,
 * and that nested rules run only on a non-null extracted value and prefix their messages with the
 * given name.
 */
package com.torronix.develocity.artifactcache.obfuscated.validation;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ValidatorTest {

    /**
     * Turns the reported failure into an IllegalArgumentException and returns its message;
     * assertThrows fails the test when no rule fails.
     */
    private static String firstFailure(Validator<?> validator) {
        return assertThrows(IllegalArgumentException.class,
            () -> validator.onFailure(failure -> new IllegalArgumentException(failure.message()))).getMessage();
    }

    @Test
    void onFailureThrowsForTheFirstFailedRuleInDeclarationOrder() {
        Validator<String> validator = Validator.of("value")
            .require(v -> true, v -> "passes")
            .require(v -> false, v -> "first " + v)
            .check(v -> false, v -> "second");

        // The passing rule is skipped and the later check is never reported, so the message is
        // "first " followed by the value.
        assertEquals("first value", firstFailure(validator));
        assertDoesNotThrow(() -> Validator.of("value").require(v -> true, v -> "passes")
            .onFailure(failure -> new IllegalArgumentException(failure.message())));
    }

    @Test
    void nestedRulesApplyOnlyToAPresentValueAndNameIt() {
        assertDoesNotThrow(() -> Validator.of("a")
            .nested(v -> null, "data", nested -> nested.require(v -> false, v -> "not reached"))
            .onFailure(failure -> new IllegalArgumentException(failure.message())));

        assertEquals("data: bad inner", firstFailure(Validator.of("a")
            .nested(v -> "inner", "data", nested -> nested.require(v -> false, v -> "bad " + v))));

    }
}
