/*
 * Wraps a project identifier. of rejects blank text, any whitespace and anything over 256
 * characters, while EMPTY holds a null value and equals only other instances whose value is null.
 */
package com.torronix.develocity.artifactcache.obfuscated.client;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.exception.Strings;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class ProjectId {
    /**
     * This is the only way to get a null value, because the constructor is private and of never
     * passes null.
     */
    public static final ProjectId EMPTY = new ProjectId(null);
    /**
     * asPredicate uses find, so a single whitespace character anywhere fails the check, e.g. "my
     * project".
     */
    private static final Predicate<String> WHITESPACE = Pattern.compile("\\s").asPredicate();
    public static final int MAX_LENGTH = 256;

    @Nullable
    public final String value;

    private ProjectId(@Nullable String value) {
        this.value = value;
    }

    public static ProjectId of(String identifier) {
        if (Strings.isBlank(identifier)) {
            throw new IllegalArgumentException("Project ID cannot be empty.");
        }
        if (WHITESPACE.test(identifier)) {
            throw new IllegalArgumentException("Project ID cannot contain whitespace.");
        }
        // Length is counted in UTF-16 chars, so 256 passes and 257 is rejected.
        if (identifier.length() > MAX_LENGTH) {
            throw new IllegalArgumentException(String.format("Project ID cannot be longer than %d characters.", MAX_LENGTH));
        }
        return new ProjectId(identifier);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProjectId other = (ProjectId) o;
        return Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }
}
