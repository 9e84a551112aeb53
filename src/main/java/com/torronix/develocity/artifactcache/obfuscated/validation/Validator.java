/*
 * Accumulates rule failures for one value in call order and raises at most the first one when
 * onFailure is called. Nested and combined validators add their failures into the same list.
 */
package com.torronix.develocity.artifactcache.obfuscated.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Validation rules over a value. Each rule is checked at once, in the order it is declared, and
 * failures are kept until {@link #onFailure} turns the first one into an exception.
 */
public final class Validator<T> {

    private final T value;
    private final List<Failure> failures = new ArrayList<>();

    private Validator(T value) {
        this.value = value;
    }

    public static <T> Validator<T> of(T value) {
        return new Validator<>(value);
    }

    /**
     * The message function runs only when the condition fails, so it may rely on whatever the
     * failed condition checked.
     */
    public Validator<T> require(Predicate<? super T> condition, Function<? super T, String> message) {
        if (!condition.test(value)) {
            failures.add(new Failure(message.apply(value)));
        }
        return this;
    }

    /**
     * Same as require: a failed rule is recorded, and later rules still run.
     */
    public Validator<T> check(Predicate<? super T> condition, Function<? super T, String> message) {
        return require(condition, message);
    }

    /**
     * Takes over the other validator's failures; the hook sees both values only when both are valid,
     * and an exception it throws becomes a failure.
     */
    public <U> Validator<T> check(Validator<U> other, BiConsumer<? super T, ? super U> hook) {
        // The hook test looks at the combined list, so an earlier failure of this validator also
        // suppresses the hook, not only a failure of the other validator.
        failures.addAll(other.failures);
        if (failures.isEmpty()) {
            // attempt catches only RuntimeException, so an Error thrown by the hook still
            // propagates.
            attempt(() -> hook.accept(value, other.value));
        }
        return this;
    }

    /**
     * Alias of check(other, hook).
     */
    public <U> Validator<T> combine(Validator<U> other, BiConsumer<? super T, ? super U> hook) {
        return check(other, hook);
    }

    /**
     * Alias of check(other, hook).
     */
    public <U> Validator<T> include(Validator<U> other, BiConsumer<? super T, ? super U> hook) {
        return check(other, hook);
    }

    /**
     * Applies the rules to the extracted value, only when it is not null. Their failures are
     * prefixed with the name.
     */
    public <V> Validator<T> nested(Function<? super T, V> extractor, String name, UnaryOperator<Validator<V>> rules) {
        V nestedValue = extractor.apply(value);
        if (nestedValue != null) {
            // The rules run on a fresh validator, and the failures of whichever validator they
            // return are copied with a prefix. For example, name "port" and message "must be
            // positive" give "port: must be positive".
            rules.apply(of(nestedValue)).failures.forEach(f -> failures.add(new Failure(name + ": " + f.message())));
        }
        return this;
    }

    public <V> Validator<T> validateValue(Function<? super T, V> extractor, String name, UnaryOperator<Validator<V>> rules) {
        return nested(extractor, name, rules);
    }

    public <E> Validator<T> checkAgainst(Collection<? extends E> items, BiConsumer<? super T, ? super E> perItem) {
        // Each item is tried on its own, so one item that throws adds a failure and the remaining
        // items still run. An empty collection adds nothing.
        items.forEach(item -> attempt(() -> perItem.accept(value, item)));
        return this;
    }

    public <X extends Throwable> void onFailure(Function<? super Failure, ? extends X> toException) throws X {
        if (!failures.isEmpty()) {
            // Later failures are dropped. When there are no failures, the method returns normally
            // and toException is never called.
            throw toException.apply(failures.getFirst());
        }
    }

    private void attempt(Runnable hook) {
        try {
            hook.run();
        } catch (RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null".
            failures.add(new Failure(String.valueOf(e.getMessage())));
        }
    }

    public record Failure(String message) {
    }
}
