/*
 * Comparison helpers for two values, built on compareTo or on a given Comparator, plus min and max
 * that tolerate null and a fluent wrapper. The static predicates are the base: max, min and
 * ComparableValue all route through them, so they share the same rules for ties and ordering.
 */
package com.torronix.develocity.artifactcache.obfuscated.exception;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.Comparator;
import java.util.function.BiFunction;

public final class Comparables {

    /**
     * On a tie the first argument wins, because isGreaterOrEqual accepts zero; max(a, b) with
     * equal a and b returns a.
     */
    public static <T extends Comparable<? super T>> T max(T v1, T v2) {
        return isGreaterOrEqual(v1, v2) ? v1 : v2;
    }

    /**
     * Only the given order decides, not compareTo; on a tie v1 is still returned.
     */
    public static <T extends Comparable<? super T>> T maxBy(T v1, T v2, Comparator<T> order) {
        return isGreaterOrEqualBy(v1, v2, order) ? v1 : v2;
    }

    /**
     * On a tie v1 is returned, matching max.
     */
    public static <T extends Comparable<? super T>> T min(T v1, T v2) {
        return isLessOrEqual(v1, v2) ? v1 : v2;
    }

    /**
     * A null is treated as absent rather than smallest: nullableMin(null, 5) gives 5, and two
     * nulls give null.
     */
    public static <T extends Comparable<? super T>> @Nullable T nullableMin(@Nullable T v1, @Nullable T v2) {
        return applyNullSafe(v1, v2, Comparables::min);
    }

    public static <T extends Comparable<? super T>> @Nullable T nullableMax(@Nullable T v1, @Nullable T v2) {
        return applyNullSafe(v1, v2, Comparables::max);
    }

    /**
     * The function runs only when both values are non-null, so min and max never receive null.
     */
    private static <T extends Comparable<? super T>> @Nullable T applyNullSafe(@Nullable T v1, @Nullable T v2, BiFunction<T, T, T> function) {
        if (v1 == null) {
            return v2;
        }
        if (v2 == null) {
            return v1;
        }
        return function.apply(v1, v2);
    }

    public static <T extends Comparable<? super T>> boolean isEqual(T v1, T v2) {
        return v1.compareTo(v2) == 0;
    }

    public static <T extends Comparable<? super T>> boolean isGreaterThan(T v1, T v2) {
        return v1.compareTo(v2) > 0;
    }

    public static <T extends Comparable<? super T>> boolean isGreaterOrEqual(T v1, T v2) {
        // Comparator.naturalOrder delegates to compareTo, so max and maxBy share one comparison
        // path.
        return isGreaterOrEqualBy(v1, v2, Comparator.naturalOrder());
    }

    public static <T extends Comparable<? super T>> boolean isGreaterOrEqualBy(T v1, T v2, Comparator<T> order) {
        return order.compare(v1, v2) >= 0;
    }

    public static <T extends Comparable<? super T>> boolean isLessThan(T v1, T v2) {
        return v1.compareTo(v2) < 0;
    }

    public static <T extends Comparable<? super T>> boolean isLessOrEqual(T v1, T v2) {
        return v1.compareTo(v2) <= 0;
    }

    /**
     * A ≺ B ≺ C
     */
    public static <T extends Comparable<? super T>> boolean isStrictlyAscending(T a, T b, T c) {
        return isLessThan(a, b) && isLessThan(b, c);
    }

    /**
     * A ⪯ B ⪯ C
     */
    public static <T extends Comparable<? super T>> boolean isAscending(T a, T b, T c) {
        // Unlike isStrictlyAscending, equal neighbours pass: isAscending(1, 1, 2) is true while
        // isStrictlyAscending(1, 1, 2) is false.
        return isLessOrEqual(a, b) && isLessOrEqual(b, c);
    }

    public static <T extends Comparable<? super T>> ComparableValue<T> comparing(T value) {
        return new ComparableValue<>(value);
    }

    /**
     * Holds one value and compares it, as the left-hand side, against each argument passed to its
     * methods.
     */
    public static class ComparableValue<T extends Comparable<? super T>> {

        private final T value;

        public ComparableValue(T value) {
            this.value = value;
        }

        public boolean isEqualTo(T otherVal) {
            return isEqual(value, otherVal);
        }

        public boolean isGreaterThan(T otherVal) {
            return Comparables.isGreaterThan(value, otherVal);
        }

        public boolean isGreaterOrEqualTo(T otherVal) {
            return Comparables.isGreaterOrEqual(value, otherVal);
        }

        public boolean isLessThan(T otherVal) {
            return Comparables.isLessThan(value, otherVal);
        }

        public boolean isLessOrEqualTo(T otherVal) {
            return Comparables.isLessOrEqual(value, otherVal);
        }

        /**
         * min ≺ value ≺ max
         */
        public boolean isBetweenExclusive(T min, T max) {
            // With min 1 and max 5, a value of 5 fails here but passes isBetweenInclusive.
            return isStrictlyAscending(min, value, max);
        }

        /**
         * min ⪯ value ⪯ max
         */
        public boolean isBetweenInclusive(T min, T max) {
            return isAscending(min, value, max);
        }

        @Override
        public String toString() {
            return "Value{" + value + '}';
        }
    }

    private Comparables() { }
}
