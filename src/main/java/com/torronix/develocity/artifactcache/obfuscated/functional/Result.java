/*
 * Outcome of an operation that is either Ok with a value or Failed with an error, as a closed type
 * whose only subclasses are Ok and Failed. map transforms only the value, while an error passes
 * through unchanged. mapError transforms only the error, and fold and accept branch on the
 * outcome. Reading the side that is not held throws IllegalStateException. Ok may carry null, e.g.
 * from unit, while Failed rejects a null error.
 */
package com.torronix.develocity.artifactcache.obfuscated.functional;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Result<T, E> {

    /**
     * Private so that only the nested Ok and Failed can extend this class.
     */
    private Result() {
    }

    public static <T, E> Result<T, E> ok(T value) {
        return new Ok<>(value);
    }

    /**
     * Success with no payload: the value is null, so valueOptional on it is empty.
     */
    public static <E> Result<Void, E> unit() {
        return new Ok<>(null);
    }

    /**
     * The error must be non-null; Failed's constructor throws NullPointerException otherwise.
     */
    public static <T, E> Result<T, E> failed(E error) {
        return new Failed<>(error);
    }

    public abstract boolean isOk();

    public abstract boolean isFailed();

    public abstract T getValue();

    public abstract E getError();

    /**
     * Applies the mapper only to an Ok value, e.g. ok(2).map(x -> x * 10) gives ok(20); a Failed
     * result is returned as-is with its error.
     */
    public abstract <U> Result<U, E> map(Function<? super T, ? extends U> mapper);

    /**
     * Applies the mapper only to a Failed error; an Ok result passes through unchanged.
     */
    public abstract <F> Result<T, F> mapError(Function<? super E, ? extends F> mapper);

    public abstract <U> U fold(Function<? super T, ? extends U> valueMapper, Function<? super E, ? extends U> errorMapper);

    public abstract void accept(Consumer<? super T> withValue, Consumer<? super E> withError);

    public abstract Optional<T> valueOptional();

    public abstract Optional<E> errorOptional();

    private static final class Ok<T, E> extends Result<T, E> {

        private final T value;

        private Ok(T value) {
            this.value = value;
        }

        @Override
        public boolean isOk() {
            return true;
        }

        @Override
        public boolean isFailed() {
            return false;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public E getError() {
            throw new IllegalStateException("result is ok");
        }

        @Override
        public <U> Result<U, E> map(Function<? super T, ? extends U> mapper) {
            // Wraps the mapped value in a new Ok, which may hold null if the mapper returns null.
            return new Ok<>(mapper.apply(value));
        }

        @SuppressWarnings("unchecked")
        @Override
        public <F> Result<T, F> mapError(Function<? super E, ? extends F> mapper) {
            // Returning this is sound because Ok stores no E, so the error type parameter is
            // unused at runtime.
            return (Result<T, F>) this;
        }

        @Override
        public <U> U fold(Function<? super T, ? extends U> valueMapper, Function<? super E, ? extends U> errorMapper) {
            return valueMapper.apply(value);
        }

        @Override
        public void accept(Consumer<? super T> withValue, Consumer<? super E> withError) {
            withValue.accept(value);
        }

        @Override
        public Optional<T> valueOptional() {
            // ofNullable rather than of, since Ok may hold null, as unit does; such a result
            // reports an empty value.
            return Optional.ofNullable(value);
        }

        @Override
        public Optional<E> errorOptional() {
            return Optional.empty();
        }

        @Override
        public String toString() {
            return "Result.ok(" + value + ")";
        }
    }

    private static final class Failed<T, E> extends Result<T, E> {

        private final E error;

        private Failed(E error) {
            // Guarantees that getError and errorOptional never yield null.
            this.error = Objects.requireNonNull(error, "error");
        }

        @Override
        public boolean isOk() {
            return false;
        }

        @Override
        public boolean isFailed() {
            return true;
        }

        @Override
        public T getValue() {
            throw new IllegalStateException("result is failed");
        }

        @Override
        public E getError() {
            return error;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <U> Result<U, E> map(Function<? super T, ? extends U> mapper) {
            // Reuses this instance because Failed stores no T, so only the static value type
            // changes.
            return (Result<U, E>) this;
        }

        @Override
        public <F> Result<T, F> mapError(Function<? super E, ? extends F> mapper) {
            // The mapped error goes through the constructor again, so a mapper returning null
            // throws NullPointerException.
            return new Failed<>(mapper.apply(error));
        }

        @Override
        public <U> U fold(Function<? super T, ? extends U> valueMapper, Function<? super E, ? extends U> errorMapper) {
            return errorMapper.apply(error);
        }

        @Override
        public void accept(Consumer<? super T> withValue, Consumer<? super E> withError) {
            withError.accept(error);
        }

        @Override
        public Optional<T> valueOptional() {
            return Optional.empty();
        }

        @Override
        public Optional<E> errorOptional() {
            // Optional.of cannot throw here, because the constructor rejected null.
            return Optional.of(error);
        }

        @Override
        public String toString() {
            return "Result.failed(" + error + ")";
        }
    }
}
