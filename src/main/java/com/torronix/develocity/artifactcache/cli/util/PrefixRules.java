/*
 * Maps paths to values by the longest matching key, where keys are literal prefixes or glob
 * patterns. The constructor stores literals directly and groups globs under the fixed text up to
 * the last slash before the first wildcard, so every key in the sorted map is a plain prefix.
 * lookup finds the longest such prefix and asks its resolver for the value.
 */
package com.torronix.develocity.artifactcache.cli.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class PrefixRules<T> {

    /**
     * Keyed by plain prefix; each resolver returns a fixed value or tries the glob patterns
     * grouped under that prefix.
     */
    private final TreeMap<String, Resolver<T>> rules = new TreeMap<>();

    public PrefixRules(Map<String, T> rules) {
        Map<String, List<PatternEntry<T>>> globRules = new LinkedHashMap<>();

        for (Map.Entry<String, T> entry : rules.entrySet()) {
            String pattern = entry.getKey();
            T value = entry.getValue();
            int firstWildcard = firstGlobIndex(pattern);

            if (firstWildcard == -1) {
                this.rules.put(pattern, path -> value);
            } else {
                int lastSlashBeforeWildcard = pattern.lastIndexOf('/', firstWildcard);
                String prefix = pattern.substring(0, lastSlashBeforeWildcard + 1);
                Pattern regex = globToRegex(pattern);
                PatternEntry<T> patternEntry = new PatternEntry<>(regex, value);

                // Globs sharing a prefix keep the input map's iteration order, which decides which
                // one wins.
                globRules.computeIfAbsent(prefix, k -> new ArrayList<>()).add(patternEntry);
            }
        }

        for (Map.Entry<String, List<PatternEntry<T>>> globEntry : globRules.entrySet()) {
            String prefix = globEntry.getKey();
            List<PatternEntry<T>> patternEntries = globEntry.getValue();
            Resolver<T> existing = this.rules.get(prefix);

            // Yields the first matching pattern's value, or null when none match, which lookup
            // turns into an empty result.
            Resolver<T> resolver = path ->
                patternEntries.stream()
                    .filter(entry -> entry.pattern().matcher(path).find())
                    .findFirst()
                    .map(PatternEntry::value)
                    .orElse(null);

            if (existing == null) {
                this.rules.put(prefix, resolver);
            } else {
                throw new IllegalArgumentException(
                    "Conflict: prefix '" + prefix + "' is used for both direct and glob patterns. " +
                        "Please ensure that glob patterns are defined with unique fixed prefixes " +
                        "that do not collide with direct prefixes. Otherwise, the glob patterns will never be evaluated " +
                        "because the direct prefix will always match first.");
            }
        }
    }

    /**
     * With keys "caches/" (glob) and "caches/modules-2/", the path "caches/transforms-4/x" floors
     * to "caches/modules-2/", which is not a prefix, then steps to "caches/", whose glob resolves
     * it.
     */
    public Optional<T> lookup(String path) {
        // Walks down from the greatest key not above path; the first key that is a prefix of path
        // is the longest matching prefix.
        Map.Entry<String, Resolver<T>> entry = rules.floorEntry(path);
        while (entry != null && !path.startsWith(entry.getKey())) {
            entry = rules.lowerEntry(entry.getKey());
        }
        if (entry == null) {
            return Optional.empty();
        }
        // The search stops at the longest prefix: if its resolver yields null, shorter prefixes
        // are not tried.
        return Optional.ofNullable(entry.getValue().resolve(path));
    }

    private static int firstGlobIndex(String pattern) {
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '[' || c == ']' || c == '*' || c == '?') {
                return i;
            }
        }
        return -1;
    }

    private static Pattern globToRegex(String pattern) {
        StringBuilder regex = new StringBuilder("^");
        for (int i = 0; i < pattern.length(); ) {
            char c = pattern.charAt(i);
            switch (c) {
                case '*':
                    if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '*') {
                        regex.append(".*");
                        i += 2;
                    } else {
                        regex.append("[^/]*");
                        i++;
                    }
                    break;
                case '?':
                    regex.append("[^/]");
                    i++;
                    break;
                case '[':
                    // A bracket group is copied as a regex character class; a '[' with no closing
                    // ']' is matched literally.
                    int close = pattern.indexOf(']', i + 1);
                    if (close != -1) {
                        regex.append(pattern, i, close + 1);
                        i = close + 1;
                    } else {
                        regex.append("\\[");
                        i++;
                    }
                    break;
                case '.': case '^': case '$': case '+':
                case '(' : case ')' : case '{' : case '}': case '\\': case '|':
                    regex.append('\\').append(c);
                    i++;
                    break;
                default:
                    regex.append(c);
                    i++;
            }
        }
        return Pattern.compile(regex.toString());
    }

    @FunctionalInterface
    private interface Resolver<T> {
        T resolve(String path);
    }
}
