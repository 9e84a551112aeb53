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
public final class OptionsSource<T> {

    private final T value;
    private final List<Failure> failures = new ArrayList<>();

    private OptionsSource(T value) {
        this.value = value;
    }

    public static <T> OptionsSource<T> of(T value) {
        return new OptionsSource<>(value);
    }

    public OptionsSource<T> require(Predicate<? super T> condition, Function<? super T, String> message) {
        if (!condition.test(value)) {
            failures.add(new Failure(message.apply(value)));
        }
        return this;
    }

    public OptionsSource<T> check(Predicate<? super T> condition, Function<? super T, String> message) {
        return require(condition, message);
    }

    /**
     * Takes over the other source's failures; the hook sees both values only when both are valid,
     * and an exception it throws becomes a failure.
     */
    public <U> OptionsSource<T> check(OptionsSource<U> other, BiConsumer<? super T, ? super U> hook) {
        failures.addAll(other.failures);
        if (failures.isEmpty()) {
            attempt(() -> hook.accept(value, other.value));
        }
        return this;
    }

    public <U> OptionsSource<T> combine(OptionsSource<U> other, BiConsumer<? super T, ? super U> hook) {
        return check(other, hook);
    }

    public <U> OptionsSource<T> include(OptionsSource<U> other, BiConsumer<? super T, ? super U> hook) {
        return check(other, hook);
    }

    /**
     * Applies the rules to the extracted value, only when it is not null. Their failures are
     * prefixed with the name.
     */
    public <V> OptionsSource<T> nested(Function<? super T, V> extractor, String name, UnaryOperator<OptionsSource<V>> rules) {
        V nestedValue = extractor.apply(value);
        if (nestedValue != null) {
            rules.apply(of(nestedValue)).failures.forEach(f -> failures.add(new Failure(name + ": " + f.message())));
        }
        return this;
    }

    public <V> OptionsSource<T> validateValue(Function<? super T, V> extractor, String name, UnaryOperator<OptionsSource<V>> rules) {
        return nested(extractor, name, rules);
    }

    public <E> OptionsSource<T> checkAgainst(Collection<? extends E> items, BiConsumer<? super T, ? super E> perItem) {
        items.forEach(item -> attempt(() -> perItem.accept(value, item)));
        return this;
    }

    public <X extends Throwable> void onFailure(Function<? super Failure, ? extends X> toException) throws X {
        if (!failures.isEmpty()) {
            throw toException.apply(failures.getFirst());
        }
    }

    private void attempt(Runnable hook) {
        try {
            hook.run();
        } catch (RuntimeException e) {
            failures.add(new Failure(String.valueOf(e.getMessage())));
        }
    }

    public record Failure(String message) {
    }
}
