/*
 * Parses version strings into up to four numeric parts plus an optional qualifier, and compares,
 * orders and reduces them. A nested parser walks the text with a cursor, reading digit runs and
 * separators, and builds immutable instances; text that is null, empty or does not start with a
 * digit becomes an unknown version with all parts zero. The isAtLeast family compares only the
 * numeric parts through COMPARATOR, while compareTo, equals and hashCode also weigh the qualifier,
 * ignoring letter case. Arguments may be a Version or a String, which is parsed first.
 */
package com.torronix.develocity.artifactcache.obfuscated.version;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.Comparator;
import java.util.Locale;

/**
 * A parsed version number with up to four numeric parts and an optional qualifier.
 */
@SuppressWarnings({"ClassCanBeRecord", "ClassCanBeStatic"})
public final class Version implements Comparable<Object> {

    // Depth 4 lets the parser read a fourth, patch part.
    private static final VersionParser PARSER = new VersionParser(4);
    // Orders by the numeric parts only; two versions that differ only by qualifier compare as 0
    // here.
    public static final Comparator<Version> COMPARATOR = Comparator.comparingLong(Version::getMajor)
        .thenComparingLong(Version::getMinor)
        .thenComparingLong(Version::getMicro)
        .thenComparingLong(Version::getPatch);

    private final long major;
    private final long minor;
    private final long micro;
    private final long patch;
    @Nullable
    private final String qualifier;
    // The text the version came from, returned unchanged by asString and toString; for base
    // versions it is cut to the numeric prefix.
    @Nullable
    private final String versionString;
    // Set only for input the parser could not read; all numeric parts are then zero.
    private final boolean unknown;

    private Version(
        long major,
        long minor,
        long micro,
        long patch,
        @Nullable String qualifier,
        @Nullable String versionString,
        boolean unknown
    ) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.patch = patch;
        this.qualifier = qualifier;
        this.versionString = versionString;
        this.unknown = unknown;
    }

    public long getMajor() {
        return major;
    }

    public long getMinor() {
        return minor;
    }

    public long getMicro() {
        return micro;
    }

    public long getPatch() {
        return patch;
    }

    @Nullable
    public String getQualifier() {
        return qualifier;
    }

    public boolean isUnknown() {
        return unknown;
    }

    public boolean isReleaseCandidate() {
        return qualifier != null
            && qualifier.toUpperCase(Locale.ROOT).startsWith("");
    }

    // Known and without a qualifier.
    public boolean isFinal() {
        return !unknown && qualifier == null;
    }

    public boolean isSnapshot() {
        // Matches a qualifier that is SNAPSHOT or ends in -SNAPSHOT, in any letter case.
        return qualifier != null
            && (qualifier.equalsIgnoreCase("SNAPSHOT") || qualifier.toUpperCase(Locale.ROOT).endsWith("-SNAPSHOT"));
    }

    @SuppressWarnings("DuplicateExpressions")
    public Version toBaseVersion() {
        // Returns this when there is nothing to drop; otherwise parses the original text again in
        // base mode, which drops the qualifier and any text after the numeric parts.
        if (unknown || qualifier == null) {
            return this;
        } else {
            return PARSER.parseBaseVersion(versionString);
        }
    }

    // Keeps the major part, zeroes the others and drops the qualifier; unknown versions come back
    // unchanged. toMinor and toMicro follow the same rule, keeping two and three parts.
    public Version toMajor() {
        return unknown ? this : new Version(
            major,
            0,
            0,
            0,
            null,
            String.format("", major),
            false
        );
    }

    public Version toMinor() {
        return unknown ? this : new Version(
            major,
            minor,
            0,
            0,
            null,
            String.format("", major, minor),
            false
        );
    }

    public Version toMicro() {
        return unknown ? this : new Version(
            major,
            minor,
            micro,
            0,
            null,
            String.format("", major, minor, micro),
            false
        );
    }

    // The argument is coerced first, so an unsupported type throws even when this is unknown; an
    // unknown version then answers false, while an unknown argument compares as all zeros. The
    // next three methods work the same way.
    public boolean isAtLeast(Object other) {
        @SuppressWarnings({"UnnecessaryLocalVariable", "UnusedVariable"})
        Version otherVersion = coerce(other);
        return unknown ? false : COMPARATOR.compare(this, otherVersion) >= 0;
    }

    public boolean isGreaterThan(Object other) {
        @SuppressWarnings({"UnnecessaryLocalVariable", "UnusedVariable"})
        Version otherVersion = coerce(other);
        return unknown ? false : COMPARATOR.compare(this, otherVersion) > 0;
    }

    public boolean isAtMost(Object other) {
        @SuppressWarnings({"UnnecessaryLocalVariable", "UnusedVariable"})
        Version otherVersion = coerce(other);
        return unknown ? false : COMPARATOR.compare(this, otherVersion) <= 0;
    }

    public boolean isLessThan(Object other) {
        @SuppressWarnings({"UnnecessaryLocalVariable", "UnusedVariable"})
        Version otherVersion = coerce(other);
        return unknown ? false : COMPARATOR.compare(this, otherVersion) < 0;
    }

    @Override
    public int compareTo(Object other) {
        @SuppressWarnings({"UnnecessaryLocalVariable", "UnusedVariable"})
        Version otherVersion = coerce(other);
        // Example: parts 1,0,0,0 with qualifier rc1 sort before parts 1,0,0,0 without one, and
        // qualifiers rc1 and RC1 compare as equal.
        int compare = COMPARATOR.compare(this, otherVersion);
        if (compare != 0) {
            return compare;
        }
        // equal numbers: a version without qualifier sorts after one with a qualifier
        if (qualifier == null) {
            return otherVersion.qualifier == null ? 0 : 1;
        }
        if (otherVersion.qualifier == null) {
            return -1;
        }
        return qualifier.toLowerCase(Locale.ROOT).compareTo(otherVersion.qualifier.toLowerCase(Locale.ROOT));
    }

    // Anything other than a Version or String is rejected with IllegalArgumentException.
    private static Version coerce(Object other) {
        if (other instanceof Version) {
            return (Version) other;
        } else if (other instanceof String) {
            return parse((String) other);
        } else {
            throw new IllegalArgumentException("Can't compare " + other.getClass().getSimpleName() + " with " + Version.class.getSimpleName());
        }
    }

    @SuppressWarnings("ObjectEquality")
    @Override
    public boolean equals(Object o) {
        // A String argument is parsed and then compared, so a version can be equal to a String
        // holding matching version text.
        return (o instanceof Version || o instanceof String) && compareTo(o) == 0;
    }

    @SuppressWarnings("OverflowingLongToIntCast")
    @Override
    public int hashCode() {
        // Each long is folded to an int by XOR of its high and low 32 bits, then mixed with factor
        // 31; for example major 1 folds to 1.
        int result = (int) (major ^ (major >>> 32));
        result = 31 * result + (int) (minor ^ (minor >>> 32));
        result = 31 * result + (int) (micro ^ (micro >>> 32));
        result = 31 * result + (int) (patch ^ (patch >>> 32));
        // Only what compareTo looks at, so versions equal by compareTo hash alike.
        result = 31 * result + (qualifier != null ? qualifier.toLowerCase(Locale.ROOT).hashCode() : 0);
        return result;
    }

    @Nullable
    public String asString() {
        return versionString;
    }

    @Nullable
    @Override
    public String toString() {
        return asString();
    }

    public static Version parse(@Nullable String versionString) {
        return PARSER.parse(versionString);
    }

    private static final class VersionParser {

        private final int depth;

        private VersionParser(int depth) {
            this.depth = depth;
        }

        private Version parse(@Nullable String versionString) {
            return parseInternal(versionString, false);
        }

        private Version parseBaseVersion(@Nullable String versionString) {
            return parseInternal(versionString, true);
        }

        /**
         * Stops at the first part that cannot be read; parts not reached stay 0.
         */
        private Version parseInternal(@Nullable String versionString, boolean baseVersionOnly) {
            if (versionString == null || versionString.isEmpty()) {
                return unknownVersion(versionString);
            }

            VersionCursor cursor = new VersionCursor(versionString);

            long major = 0;
            long minor = 0;
            long micro = 0;
            long patch = 0;

            // A string that does not start with a digit, such as one starting with a letter, is
            // unknown.
            if (!cursor.hasDigit()) {
                return unknownVersion(versionString);
            }
            // A digit run too long for a long makes Long.parseLong throw NumberFormatException.
            major = cursor.readNumber();

            if (cursor.hasDigitAfterSeparator(new char[]{})) {
                cursor.advance(); // skip separator
                minor = cursor.readNumber();
                if (cursor.hasDigitAfterSeparator(new char[]{})) {
                    cursor.advance(); // skip separator
                    micro = cursor.readNumber();
                    // The fourth part is read only when the parser depth allows it and a '.' or
                    // '_' followed by a digit comes next.
                    if (depth > 3 && cursor.hasDigitAfterSeparator('.', '_')) {
                        cursor.advance(); // skip separator
                        patch = cursor.readNumber();
                    }
                }
            }

            // In base mode the version text is cut to what the cursor consumed, so anything after
            // the numeric parts is dropped along with the qualifier.
            if (cursor.atEnd() || baseVersionOnly) {
                // no further version parts
                return new Version(major, minor, micro, patch, null, baseVersionOnly ? versionString.substring(0, cursor.position) : versionString, false);
            }

            // A '.' or '-' with at least one character after it starts a qualifier, which runs up
            // to the first '+' or the end; the '+' and what follows are not kept.
            if (cursor.atPreReleaseSeparator()) {
                cursor.advance(); // skip separator
                return new Version(major, minor, micro, patch, cursor.readUntil('+'), versionString, false);
            }

            // trailing text without a qualifier separator: no qualifier
            return new Version(major, minor, micro, patch, null, versionString, false);
        }

        /**
         * Keeps the original text, possibly null or empty, so asString reports what was given.
         */
        private static Version unknownVersion(@Nullable String versionString) {
            return new Version(0, 0, 0, 0, null, versionString, true);
        }

        /**
         * Holds the input and a read position that starts at 0 and only moves forward.
         */
        private static final class VersionCursor {

            private final String input;
            private int position;

            private VersionCursor(String input) {
                this.input = input;
            }

            private boolean hasDigit() {
                return position < input.length() && Character.isDigit(input.charAt(position));
            }

            /**
             * True only when a character follows the current one, the current one is among the
             * separators, and that next character is a digit; the length check keeps
             * charAt(position + 1) in range.
             */
            private boolean hasDigitAfterSeparator(char... separators) {
                return position < input.length() - 1
                    && matchesSeparator(separators)
                    && Character.isDigit(input.charAt(position + 1));
            }

            private boolean matchesSeparator(char... separators) {
                char current = input.charAt(position);
                for (char separator : separators) {
                    if (current == separator) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Requires a character after the separator, so a trailing '-' or '.' does not start a
             * qualifier.
             */
            private boolean atPreReleaseSeparator() {
                return position < input.length() - 1 && matchesSeparator('.', '-');
            }

            private long readNumber() {
                int start = position;
                while (hasDigit()) {
                    ++position;
                }
                return Long.parseLong(input.substring(start, position));
            }

            private boolean atEnd() {
                return position == input.length();
            }

            private void advance() {
                ++position;
            }

            @Nullable
            private String readUntil(char ch) {
                // Null at end of input; otherwise the text from the position up to the first ch,
                // or to the end, with ch excluded.
                if (position == input.length()) {
                    return null;
                }
                int end = position;
                while (end < input.length() && input.charAt(end) != ch) {
                    ++end;
                }
                return input.substring(position, end);
            }

        }

    }

}
