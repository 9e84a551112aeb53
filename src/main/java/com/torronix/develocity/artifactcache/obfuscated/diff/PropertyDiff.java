/*
 * Compares two objects property by property. Each addProperty call reads a value from both sides
 * with a getter, and records a PropertyChange of the rendered strings only when the values differ
 * by Objects.equals. Changes accumulate in call order, and the calls chain because each returns
 * this.
 */
package com.torronix.develocity.artifactcache.obfuscated.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class PropertyDiff<T> {

    private final List<PropertyChange> changes = new ArrayList<>();
    private final T left;
    private final T right;

    public PropertyDiff(T left, T right) {
        this.left = left;
        this.right = right;
    }

    /**
     * The renderer runs only for differing values, and both values may be null; two nulls count as
     * equal and are skipped.
     */
    public <PTYPE> PropertyDiff<T> addProperty(String propertyName, Function<T, PTYPE> getter, Function<? super PTYPE, String> renderer) {
        PTYPE leftValue = getter.apply(left);
        PTYPE rightValue = getter.apply(right);
        if (!Objects.equals(leftValue, rightValue)) {
            changes.add(new PropertyChange(propertyName, renderer.apply(leftValue), renderer.apply(rightValue)));
        }
        return this;
    }

    public PropertyDiff<T> addProperty(String propertyName, Function<T, ?> getter) {
        // String.valueOf renders a null value as the text null.
        return addProperty(propertyName, getter, String::valueOf);
    }

    /**
     * Returns the internal list itself, so later addProperty calls show up in a list obtained
     * earlier.
     */
    public List<PropertyChange> getChanges() {
        return changes;
    }

    public static class PropertyChange {
        private final String name;
        private final String leftValue;
        private final String rightValue;

        PropertyChange(String name, String leftValue, String rightValue) {
            this.name = name;
            this.leftValue = leftValue;
            this.rightValue = rightValue;
        }

        @Override
        public String toString() {
            // A change to a property named version from 1.0 to 1.1 prints as version('1.0' ->
            // '1.1').
            return String.format("%s('%s' -> '%s')", name, leftValue, rightValue);
        }

        public String name() {
            return name;
        }

        public String leftValue() {
            return leftValue;
        }

        public String rightValue() {
            return rightValue;
        }
    }

}
