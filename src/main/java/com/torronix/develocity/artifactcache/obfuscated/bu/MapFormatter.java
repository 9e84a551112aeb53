/*
 * Renders a map as sorted "[key:value]" entries joined by ", ", recursing into values that are
 * themselves maps; a null map gives null and an empty map gives "".
 */
package com.torronix.develocity.artifactcache.obfuscated.bu;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class MapFormatter {
    public static <K, V> String format(@Nullable Map<K, V> map) {
        if (map == null) {
            return null;
        }
        // A map that is not a SortedMap is copied into a TreeMap, so its keys must be mutually
        // Comparable and non-null, or the copy throws.
        SortedMap<K, V> sortedMap = map instanceof SortedMap ? (SortedMap<K, V>) map : new TreeMap<>(map);
        return sortedMap.entrySet().stream()
            .map(entry -> {
                K k = entry.getKey();
                V v = entry.getValue();
                // Nested maps are formatted recursively, e.g. {b=1, a={y=2, x=3}} becomes
                // "[a:[x:3], [y:2]], [b:1]"; a null value is not a Map and prints as "null".
                return v instanceof Map ?
                    "[" + k + ":" + format((Map<?, ?>) v) + "]" :
                    "[" + k + ":" + v + "]";
            }).collect(Collectors.joining(", "));
    }
}
