/*
 * Holds exactly one of two values, a left or a right, as a closed type whose only subclasses are
 * the nested Left and Right. Callers build one with left, right or the Optional and nullable
 * factories. They then test it with isLeft or isRight, read it with the getters, or branch with
 * fold and accept, which call only the function for the side that is held. Reading the side that
 * is not held throws IllegalStateException instead of returning null.
 */
package com.torronix.develocity.artifactcache.obfuscated.functional;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Either<L, R> {

    /**
     * Private so that only Left and Right, nested inside this class, can extend it, which keeps
     * isLeft and isRight exhaustive.
     */
    private Either() {
    }

    public static <L, R> Either<L, R> left(L left) {
        return new Left<>(left);
    }

    public static <L, R> Either<L, R> right(R right) {
        return new Right<>(right);
    }

    /**
     * Requires exactly one present side: both present or both empty throws
     * IllegalArgumentException. For example, (Optional.of(1), Optional.empty()) yields left(1),
     * and (empty, Optional.of("x")) yields right("x").
     */
    public static <L, R> Either<L, R> fromOptionals(Optional<L> left, Optional<R> right) {
        if (left.isPresent() && right.isPresent()) {
            throw new IllegalArgumentException("Both optionals are present: " + left + ", " + right);
        }
        if (left.isPresent()) {
            return left(left.get());
        }
        if (right.isPresent()) {
            return right(right.get());
        }
        throw new IllegalArgumentException("Both optionals are empty");
    }

    /**
     * A null argument counts as absent, so exactly one of the two must be non-null; two nulls or
     * two non-nulls throw through fromOptionals.
     */
    public static <L, R> Either<L, R> fromNullable(@Nullable L left, @Nullable R right) {
        return fromOptionals(Optional.ofNullable(left), Optional.ofNullable(right));
    }

    public abstract boolean isLeft();

    public abstract L getLeft();

    public abstract boolean isRight();

    public abstract R getRight();

    /**
     * Maps whichever side is held to a common result type; only the matching mapper is invoked, so
     * the other may rely on never seeing the wrong type.
     */
    public abstract <T> T fold(Function<? super L, ? extends T> leftMapper, Function<? super R, ? extends T> rightMapper);

    /**
     * Side-effecting counterpart of fold: exactly one of the two consumers runs.
     */
    public abstract void accept(Consumer<? super L> withLeft, Consumer<? super R> withRight);

    public abstract Optional<L> leftOptional();

    public abstract Optional<R> rightOptional();

    private static final class Left<L, R> extends Either<L, R> {

        private final L value;

        private Left(L value) {
            this.value = value;
        }

        @Override
        public boolean isLeft() {
            return true;
        }

        @Override
        public L getLeft() {
            return value;
        }

        @Override
        public boolean isRight() {
            return false;
        }

        /**
         * Reading the right side of a left fails fast rather than returning null.
         */
        @Override
        public R getRight() {
            throw new IllegalStateException("value is of left");
        }

        @Override
        public <T> T fold(Function<? super L, ? extends T> leftMapper, Function<? super R, ? extends T> rightMapper) {
            return leftMapper.apply(value);
        }

        @Override
        public void accept(Consumer<? super L> withLeft, Consumer<? super R> withRight) {
            withLeft.accept(value);
        }

        @Override
        public Optional<L> leftOptional() {
            return Optional.of(value);
        }

        @Override
        public Optional<R> rightOptional() {
            return Optional.empty();
        }

        @Override
        public String toString() {
            // Rendering matches the factory call, e.g. left(5) prints as Either.left(5).
            return "Either.left(" + value + ")";
        }
    }

    private static final class Right<L, R> extends Either<L, R> {

        private final R value;

        private Right(R value) {
            this.value = value;
        }

        @Override
        public boolean isLeft() {
            return false;
        }

        /**
         * Mirror of Left.getRight: reading the absent left side throws.
         */
        @Override
        public L getLeft() {
            throw new IllegalStateException("value is of right");
        }

        @Override
        public boolean isRight() {
            return true;
        }

        @Override
        public R getRight() {
            return value;
        }

        @Override
        public <T> T fold(Function<? super L, ? extends T> leftMapper, Function<? super R, ? extends T> rightMapper) {
            return rightMapper.apply(value);
        }

        @Override
        public void accept(Consumer<? super L> withLeft, Consumer<? super R> withRight) {
            withRight.accept(value);
        }

        @Override
        public Optional<L> leftOptional() {
            return Optional.empty();
        }

        @Override
        public Optional<R> rightOptional() {
            return Optional.of(value);
        }

        @Override
        public String toString() {
            return "Either.right(" + value + ")";
        }
    }
}
