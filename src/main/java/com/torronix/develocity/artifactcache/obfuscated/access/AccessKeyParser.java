/*
 * Turns access key configuration into a StaticAccessKeys map from server host to key, from a
 * properties-style reader or from one string of semicolon-separated host=key pairs. Both paths
 * trim hosts and keys, expand comma-separated host lists into one map entry per host, and stop at
 * the first malformed entry with an error result instead of throwing. Empty input yields the empty
 * registry, not an error.
 */
package com.torronix.develocity.artifactcache.obfuscated.access;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * General access key format (Develocity-wide configuration):
 * <pre>
 *     value=server-host1=access-key1;server-host2=access-key2
 * </pre>
 * It can also be set in .properties format:
 * <pre>
 *     server-host1=access-key1
 *     server-host2=access-key2
 *     server-host3,server-host4=access-key3
 * </pre>
 */
public final class AccessKeyParser {

    /**
     * Exactly one of registry and parseError is set; check isError first, because the getter for
     * the absent side throws IllegalStateException.
     */
    public static class ParseResult {
        private final AccessKeyRegistry registry;
        private final String parseError;

        private ParseResult(AccessKeyRegistry accessKeyRegistry, String parseError) {
            this.registry = accessKeyRegistry;
            this.parseError = parseError;
        }

        public static ParseResult empty() {
            return of(AccessKeyRegistry.EMPTY);
        }

        public static ParseResult of(AccessKeyRegistry accessKeyRegistry) {
            return new ParseResult(accessKeyRegistry, null);
        }

        private static ParseResult ofError(String parseError) {
            return new ParseResult(null, parseError);
        }

        public boolean isError() {
            return registry == null;
        }

        public AccessKeyRegistry getRegistry() {
            if (registry == null) {
                throw new IllegalStateException();
            }
            return registry;
        }

        public String getParseError() {
            if (parseError == null) {
                throw new IllegalStateException();
            }
            return parseError;
        }
    }

    /**
     * Parses configured access key value from a reader.
     */
    public static ParseResult parse(Reader stream) throws IOException {
        // A null reader fails with NullPointerException before any read. IOException from the
        // reader propagates; the file location catches it.
        return parseEntries(readEntries(Objects.requireNonNull(stream)));
    }

    private static ParseResult parseEntries(List<Entry> entries) {
        // A file with no entries is valid and gives the empty registry.
        if (entries.isEmpty()) {
            return ParseResult.empty();
        }

        Map<String, String> values = new HashMap<>();

        for (Entry entry : entries) {
            String key = entry.key.trim();
            String value = entry.value.trim();

            // A blank host list or blank key after trimming fails the whole parse, and entries
            // accepted before it are discarded.
            if (key.isEmpty() || !isValidAccessKey(value)) {
                return malformedEntry(entry);
            }

            // Develocity-wide configuration may apply for multiple servers
            for (String serverHost : key.split(",")) {
                // String.split drops trailing empty parts, so "a,b," gives hosts a and b, but ",a"
                // or "a,,b" has an empty host and is rejected.
                serverHost = serverHost.trim();
                if (!serverHost.isEmpty()) {
                    values.put(serverHost, value);
                }
                else {
                    return malformedEntry(entry);
                }
            }
        }

        return ParseResult.of(new StaticAccessKeys(values));
    }

    public static ParseResult parse(String value) {
        String trimmedValue = Objects.requireNonNull(value).trim();

        // A null value throws above; a blank one gives the empty registry.
        if (trimmedValue.isEmpty()) {
            return ParseResult.empty();
        }

        Map<String, String> values = new HashMap<>();

        // Example: "a=k1; b,c = k2" maps a to k1 and both b and c to k2. Trailing ";" is dropped
        // by split, but "a=k1;;b=k2" has an empty middle part with no '=' and is rejected.
        for (String configuredEnvValue : trimmedValue.split(";")) {
            // Limit 2 splits only at the first '=', so "host=ab=c" gives the key "ab=c".
            String[] split = Objects.requireNonNull(configuredEnvValue).split("=", 2);

            if (split.length < 2) {
                return malformedValue();
            }

            String hosts = split[0].trim();
            String accessKey = split[1].trim();

            if (hosts.isEmpty() || !isValidAccessKey(accessKey)) {
                return malformedValue();
            }

            // Develocity-wide configuration may apply for multiple servers
            for (String serverHost : hosts.split(",")) {
                serverHost = serverHost.trim();
                if (!serverHost.isEmpty()) {
                    // A host repeated in a later pair replaces the earlier key.
                    values.put(serverHost, accessKey);
                }
                else {
                    return malformedValue();
                }
            }
        }

        return ParseResult.of(new StaticAccessKeys(values));
    }

    /**
     * No trimming here; parsers trim first, but AccessKeyRegistry.findAccessKey passes the
     * override as is, so an override of spaces counts as valid.
     */
    static boolean isValidAccessKey(String accessKey) {
        return accessKey != null && !accessKey.isEmpty();
    }

    private static final class Entry {
        /**
         * 1-based position, used only to build the error message.
         */
        private final int entryNumber;
        private final String key;
        private final String value;

        private Entry(int entryNumber, String key, String value) {
            this.entryNumber = entryNumber;
            this.key = key;
            this.value = value;
        }
    }

    private static List<Entry> readEntries(Reader reader) throws IOException {
        AccessKeyProperties properties = new AccessKeyProperties();
        List<Entry> entries = new ArrayList<>();
        properties.loadFromReader(reader);
        int entryNumber = 0;
        for (Map.Entry<String, String> keyValue : properties.entrySet()) {
            // Counts entries in the order entrySet returns them, so the number in error messages
            // is the entry's position, not a source line.
            entryNumber++;
            entries.add(new Entry(entryNumber, keyValue.getKey(), keyValue.getValue()));
        }
        return entries;
    }

    private static ParseResult malformedEntry(Entry entry) {
        return ParseResult.ofError("entry " + entry.entryNumber + " is malformed (expected format: 'server-host=access-key')");
    }

    /**
     * The same text is returned for every string-format failure, so it does not say which pair was
     * at fault.
     */
    private static ParseResult malformedValue() {
        return ParseResult.ofError("value is malformed (expected format: 'server-host=access-key' or 'server-host1=access-key1;server-host2=access-key2')");
    }
}
