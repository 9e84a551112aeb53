/*
 * Base for typed version values that wrap a parsed Version and a pattern the version text must
 * match. Comparisons, queries and equality all defer to the wrapped Version, while the
 * self-referential type parameter limits comparisons to versions of the same subtype. Jackson
 * writes an instance as its version text.
 */
package com.torronix.develocity.artifactcache.obfuscated.version;

import com.fasterxml.jackson.annotation.JsonValue;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.Objects;
import java.util.regex.Pattern;

public abstract class AbstractVersion<T extends AbstractVersion<T>> implements Comparable<T> {

    protected final Version number;
    private final Pattern pattern;

    protected AbstractVersion(Version number, Pattern pattern) {
        this.number = number;
        this.pattern = pattern;
    }

    public boolean isValid() {
        // Valid only if the version parsed as known and its whole text matches the pattern; the
        // known check runs first, so the text is only read for parsed versions.
        return !number.isUnknown() && pattern.matcher(Objects.requireNonNull(asString())).matches();
    }

    public boolean isReleaseCandidate() {
        return number.isReleaseCandidate();
    }

    public boolean isFinal() {
        return number.isFinal();
    }

    public boolean isSnapshot() {
        return number.isSnapshot();
    }

    /**
     * The Version comparisons behind these methods look only at the four numeric parts, so a
     * qualifier does not count, and they return false whenever this version is unknown.
     */
    public boolean isAtLeast(T version) {
        return number.isAtLeast(version.number);
    }

    public boolean isAtMost(T version) {
        return number.isAtMost(version.number);
    }

    public boolean isOlderThan(T baseline) {
        return number.isLessThan(baseline.number);
    }

    /**
     * Compares the major part alone: major 7 is older than 8 but not older than 7.
     */
    public boolean isOlderThan(int major) {
        return getMajor() < major;
    }

    public boolean isNewerThan(T baseline) {
        return number.isGreaterThan(baseline.number);
    }

    public boolean isNewerThan(int major) {
        return getMajor() > major;
    }

    /**
     * Half-open range: true for the lower bound itself, false for the upper bound.
     */
    public boolean isInRange(T versionFromIncluding, T versionToExcluding) {
        return isAtLeast(versionFromIncluding) && isOlderThan(versionToExcluding);
    }

    public long getMajor() {
        return number.getMajor();
    }

    public long getMinor() {
        return number.getMinor();
    }

    public long getMicro() {
        return number.getMicro();
    }

    public long getPatch() {
        return number.getPatch();
    }

    @Nullable
    public String getQualifier() {
        return number.getQualifier();
    }

    @JsonValue
    @Nullable
    public String asString() {
        return number.asString();
    }

    @Override
    public int compareTo(T o) {
        return number.compareTo(o.number);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Different subclasses never compare equal even with the same number; the pattern is not
        // compared.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AbstractVersion<?> that = (AbstractVersion<?>) o;
        return number.equals(that.number);
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }

    public boolean isUnknown() {
        return number.isUnknown();
    }

}
