/*
 * Immutable tuple of two non-null components. Every factory, with-, map- and nest-method ends in
 * the private constructor, so each derived pair is null-checked too. Nested pairs built with the
 * nest and pairWith methods are ordinary Pairs and compare structurally through equals and
 * hashCode.
 */
package com.torronix.develocity.artifactcache.obfuscated.functional;

import java.util.Objects;
import java.util.function.Function;

/**
 * A simple class that holds a pair of left and right arguments.
 * Note: this class is immutable, but if the elements of the pair are mutable, they may still be mutated.
 */
public final class Pair<L, R> {

    public final L left;
    public final R right;

    private Pair(L left, R right) {
        // Both components must be non-null; equals and hashCode call methods on them without null
        // checks.
        this.left = Objects.requireNonNull(left);
        this.right = Objects.requireNonNull(right);
    }

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    public L getFirst() {
        return left;
    }

    public R getSecond() {
        return right;
    }

    public <T> Pair<T, R> withLeft(T newLeft) {
        return of(newLeft, right);
    }

    public <T> Pair<L, T> withRight(T newRight) {
        return of(left, newRight);
    }

    public static <L, R> Pair<L, R> create(L left, R right) {
        return of(left, right);
    }

    /**
     * Puts this pair on the right, e.g. Pair(a,b).pairWithThisRight(x) gives Pair(x, Pair(a,b)).
     */
    public <T> Pair<T, Pair<L, R>> pairWithThisRight(T t) {
        return of(t, this);
    }

    /**
     * Puts this pair on the left: Pair(a,b).pairWithThisLeft(x) gives Pair(Pair(a,b), x).
     */
    public <T> Pair<Pair<L, R>, T> pairWithThisLeft(T t) {
        return of(this, t);
    }

    /**
     * Wraps the new value with the left component: Pair(a,b).nestLeft(x) gives Pair(Pair(x,a), b).
     */
    public <T> Pair<Pair<T, L>, R> nestLeft(T t) {
        return of(of(t, this.left), this.right);
    }

    /**
     * Wraps the new value with the right component: Pair(a,b).nestRight(x) gives Pair(a,
     * Pair(x,b)).
     */
    public <T> Pair<L, Pair<T, R>> nestRight(T t) {
        return of(this.left, of(t, this.right));
    }

    /**
     * The function's result becomes the new left and must not be null, or the constructor throws.
     */
    public <T> Pair<T, R> mapLeft(Function<? super L, ? extends T> function) {
        return of(function.apply(this.left), this.right);
    }

    public <T> Pair<L, T> mapRight(Function<? super R, ? extends T> function) {
        T newR = function.apply(this.right);
        return of(this.left, newR);
    }

    /**
     * Feeds the whole pair to the function; the throws clause forces callers to handle Exception
     * even though Function cannot throw checked exceptions.
     */
    public <T> T applyTo(Function<? super Pair<L, R>, ? extends T> function) throws Exception {
        return function.apply(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so the getClass comparison accepts exactly Pair instances.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) o;
        if (!left.equals(pair.left)) {
            return false;
        }
        return right.equals(pair.right);
    }

    @Override
    public int hashCode() {
        int result = left.hashCode();
        // Combines as 31 * left hash + right hash, e.g. hashes 2 and 5 give 67, so swapping the
        // components usually changes the hash.
        return 31 * result + right.hashCode();
    }

    @Override
    public String toString() {
        return "Pair[" + left + "," + right + ']';
    }
}
