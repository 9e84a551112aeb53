/*
 * Holds an unmodifiable, ordered list of user-supplied HTTP headers, each validated when it is
 * created. Every addition goes through withHeader, which copies the list, appends a Header whose
 * name and value wrappers validate themselves, checks count and size limits on the whole list and
 * returns a new instance. A failed addition therefore leaves the original unchanged. Duplicate
 * names are permitted and kept as separate entries. toHttpHeaders converts the stored pairs into
 * the generic header type in insertion order.
 */
package com.torronix.develocity.artifactcache.obfuscated.client;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.exception.Strings;
import com.torronix.develocity.artifactcache.obfuscated.functional.Pair;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class UserSpecifiedHeaders {

    private final List<Header> headers;

    private UserSpecifiedHeaders(List<Header> headers) {
        // Wraps the list without copying it; every caller here passes a freshly built list.
        this.headers = Collections.unmodifiableList(headers);
    }

    private UserSpecifiedHeaders() {
        this.headers = Collections.emptyList();
    }

    public static UserSpecifiedHeaders empty() {
        return new UserSpecifiedHeaders();
    }

    /**
     * Building the Header validates the name and value before validateCount runs on the grown
     * list. Any failure throws IllegalArgumentException and leaves this instance unchanged.
     */
    public UserSpecifiedHeaders withHeader(@Nullable String name, @Nullable String value) {
        List<Header> list = new LinkedList<>(headers);
        list.add(new Header(name, value));
        HeaderValidator.validateCount(list);
        return new UserSpecifiedHeaders(list);
    }

    /**
     * Returns a new mutable LinkedList in stored order.
     */
    public List<com.torronix.develocity.artifactcache.obfuscated.header.Header> toHttpHeaders() {
        return headers.stream()
                .map(header -> new com.torronix.develocity.artifactcache.obfuscated.header.Header(header.name.name, header.value.value))
                .collect(Collectors.toCollection(LinkedList::new));
    }

    /**
     * Adds the pairs one at a time, so validation stops at the first bad pair, and a 101st pair
     * fails the count check.
     */
    public static UserSpecifiedHeaders of(List<Pair<String, String>> headers) {
        UserSpecifiedHeaders result = new UserSpecifiedHeaders();
        for (Pair<String, String> pair : headers) {
            result = result.withHeader(pair.left, pair.right);
        }
        return result;
    }

    public static UserSpecifiedHeaders of(@Nullable String name, @Nullable String value) {
        return new UserSpecifiedHeaders().withHeader(name, value);
    }

    @Override
    public String toString() {
        return "UserSpecifiedHeaders{" +
               "headers=" + headers +
               '}';
    }

    private static final class Header {
        private final HeaderName name;
        private final HeaderValue value;

        /**
         * The name is validated before the value, so when both are bad, the name error is the one
         * reported.
         */
        Header(@Nullable String name, @Nullable String value) {
            this.name = new HeaderName(name);
            this.value = new HeaderValue(value);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Header other = (Header) o;
            return Objects.equals(name, other.name)
                   && Objects.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, value);
        }

        @Override
        public String toString() {
            return "Header{" +
                   "headerName=" + name +
                   ", headerValue=" + value +
                   '}';
        }
    }

    private static final class HeaderName {
        private final String name;

        private HeaderName(@Nullable String name) {
            HeaderValidator.validateName(name);
            this.name = Objects.requireNonNull(name);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            HeaderName other = (HeaderName) o;
            return Objects.equals(name, other.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }
    }

    private static final class HeaderValue {
        private final String value;

        private HeaderValue(@Nullable String value) {
            HeaderValidator.validateValue(value);
            this.value = Objects.requireNonNull(value);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            HeaderValue other = (HeaderValue) o;
            return Objects.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserSpecifiedHeaders other = (UserSpecifiedHeaders) o;
        return Objects.equals(headers, other.headers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(headers);
    }

    private static final class HeaderValidator {
        /**
         * Allows only letters, digits, underscore and hyphen, and the whole name must match, so
         * "X-Trace" passes while "X.Trace" and "X Trace" fail.
         */
        private static final Pattern HEADER_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_\\-]+");

        /**
         * Lower-cased once so that lookups compare case-insensitively, e.g. "content-TYPE" is
         * rejected.
         */
        static final Set<String> FORBIDDEN_HEADER_NAMES = Stream.of(
                        "Host",
                        "Content-Length",
                        "Transfer-Encoding",
                        "Content-Type",
                        "Authentication",
                        "Accept-Encoding"
                )
                .map(s -> s.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());

        /**
         * Caps the summed length of all names plus values; a total of exactly 5000 is allowed.
         */
        private static final int MAX_TOTAL_CHARACTERS = 5000;
        /**
         * At most 100 entries, so adding a 101st header throws.
         */
        private static final int MAX_HEADERS = 100;

        static void validateCount(List<Header> headers) {
            if (headers.size() > MAX_HEADERS) {
                throw new IllegalArgumentException(String.format("The maximum number of headers that can be specified is %d", MAX_HEADERS));
            }

            // Counts only name and value characters, with no separator overhead; e.g. "X-Id" with
            // value "abc" contributes 7.
            int totalChars = headers.stream()
                    .mapToInt(header -> header.name.name.length() + header.value.value.length())
                    .sum();
            if (totalChars > MAX_TOTAL_CHARACTERS) {
                throw new IllegalArgumentException(String.format("The max number of characters of all the specified headers, including their name, must be lower than %d", MAX_TOTAL_CHARACTERS));
            }
        }

        static void validateName(@Nullable String name) {
            // The pattern check runs first, so only well-formed names reach the forbidden list,
            // which is matched after lower-casing with the root locale.
            if (Strings.isBlank(name) || !HEADER_NAME_PATTERN.matcher(name).matches()) {
                throw new IllegalArgumentException(String.format("Header name is not valid: %s", name));
            } else if (FORBIDDEN_HEADER_NAMES.contains(name.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException(String.format("Specifying a value for header %s is disallowed", name));
            }
        }

        static void validateValue(@Nullable String value) {
            if (Strings.isBlank(value) || !isValidValue(value)) {
                throw new IllegalArgumentException(String.format("Header value is not valid: %s", value));
            }
        }

        /**
         * Allows horizontal tab and printable ASCII from space to tilde. CR, LF, other control
         * characters, DEL and any non-ASCII char fail, e.g. "café".
         */
        private static boolean isValidValue(String value) {
            return value.chars()
                    .allMatch(i -> i == 0x9 || (i >= 0x20 && i <= 0x7e));
        }
    }
}
