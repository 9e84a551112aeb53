/*
 * Encodes values to a Kryo Output in the layout that DataReaders decodes. Lists, sets and maps are
 * written as a null bitmask, a size, and then only the non-null elements, each written by a
 * caller-supplied Consumer. Sets and maps are first copied into sorted collections, so equal
 * contents produce the same bytes and the mask positions follow that sorted order. The small
 * predicates report whether a value differs from zero, false, empty or the first ordinal.
 */
package com.torronix.develocity.artifactcache.obfuscated.bits;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.numbers.Numbers;
import com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions;
import com.esotericsoftware.kryo.io.Output;
import com.torronix.develocity.artifactcache.obfuscated.bt.SurrogateEscaper;

import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

public final class DataWriters {

    static byte writeByte(byte header, Output out) {
        out.writeByte(header);
        return header;
    }

    static short writeShort(short header, Output out) {
        out.writeShort(header);
        return header;
    }

    static int writeInt(int header, Output out) {
        out.writeInt(header);
        return header;
    }

    static boolean isNonZero(int value) {
        return value != 0;
    }

    static boolean isNonZero(long value) {
        return value != 0L;
    }

    static boolean isTrue(boolean value) {
        return value;
    }

    static boolean isNotEmpty(CharSequence value) {
        return value.length() > 0;
    }

    static boolean isNotEmpty(Collection<?> value) {
        return value.size() > 0;
    }

    static boolean isNotEmpty(Map<?, ?> value) {
        return value.size() > 0;
    }

    static boolean isNotFirstOrdinal(Enum<?> value) {
        return value.ordinal() != 0;
    }

    /**
     * requireNonNull runs before true is returned; shouldWrite calls this only after its own null
     * test.
     */
    static boolean checkNotNull(Object value) {
        Preconditions.requireNonNull(value);
        return true;
    }

    static boolean isNotNull(@Nullable Object value) {
        return value != null;
    }

    static boolean shouldWrite(@Nullable Object value) {
        // Returns false for null and true for any other value.
        return isNotNull(value) && checkNotNull(value);
    }

    static <V> void writeList(List<V> values, Consumer<V> writer, Output out) {
        // The mask is written before the size; DataReaders reads them in that same order.
        BitSet nulls = writeNullMask(out, values);
        writeVarInt(values.size(), out);

        for (int i = 0; i < values.size(); i++) {
            if (!nulls.get(i)) {
                writer.accept(values.get(i));
            }
        }
    }

    static <V> void writeSet(Set<V> values, Consumer<V> writer, Output out) {
        // Sorting fixes the iteration order, so the mask bit i and the i-th element refer to the
        // same value.
        SortedSet<V> sorted = new TreeSet<>(values);
        BitSet nulls = writeNullMask(out, sorted);
        writeVarInt(sorted.size(), out);
        int i = 0;

        for (V value : sorted) {
            if (!nulls.get(i++)) {
                writer.accept(value);
            }
        }
    }

    static <K, V> void writeMap(Map<K, V> value, Consumer<K> keyWriter, Consumer<V> valueWriter, Output out) {
        SortedMap<K, V> map = new TreeMap<>(value);
        // Only values are masked; every key is written, in sorted key order.
        BitSet nulls = writeNullMask(out, map.values());
        writeVarInt(value.size(), out);
        int i = 0;

        for (Map.Entry<K, V> entry : map.entrySet()) {
            keyWriter.accept(entry.getKey());

            if (!nulls.get(i++)) {
                valueWriter.accept(entry.getValue());
            }
        }
    }

    private static <V> BitSet writeNullMask(Output out, Collection<V> values) {
        BitSet set = nullMask(values);
        writeBitSet(set, out);
        return set;
    }

    private static <V> BitSet nullMask(Collection<V> values) {
        BitSet set = new BitSet(values.size());
        int i = 0;

        for (V value : values) {
            set.set(i++, value == null);
        }

        return set;
    }

    private static void writeBitSet(BitSet valueNullabilities, Output out) {
        // toLongArray drops trailing zero words, so a collection with no nulls writes only a word
        // count of 0. A single null at index 3 writes one word with value 8.
        long[] words = valueNullabilities.toLongArray();
        writeVarInt(words.length, out);

        for (long word : words) {
            writeRawLong(word, out);
        }
    }

    private static void writeOrdinal(short ordinal, Output out) {
        out.writeByte(ordinal);
    }

    static void writeBytes(byte[] values, Output out) {
        writeVarInt(values.length, out);
        out.write(values);
    }

    static void writeString(String value, Output out, Map<String, Integer> visitedStrings) {
        // The map is shared across one stream and maps each original string to the index it was
        // given when first written.
        Integer index = visitedStrings.get(value);

        if (index == null) {
            // Surrogates are escaped first, and the written length is the length of the escaped
            // string.
            String s = SurrogateEscaper.escape(value);
            writeRawInt(s.length(), out);

            for (int i = 0; i < s.length(); i++) {
                writeVarInt(s.charAt(i), out);
            }

            // The index is the map size before insertion: the first new string gets 0 and the
            // second gets 1.
            visitedStrings.put(value, visitedStrings.size());
        } else {
            // Strings written before are referenced by a negative index
            writeRawInt(-1 - index, out);
        }
    }

    static <T> SortedSet<T> toSortedSet(Set<T> set) {
        // An input that is already a SortedSet is returned as is; any other set is copied into a
        // TreeSet.
        return set instanceof SortedSet
                ? (SortedSet<T>) set
                : new TreeSet<>(set);
    }

    static void writeLong(long value, Output out) {
        out.writeLong(value);
    }

    static void writeVarLong(long value, Output out) {
        out.writeVarLong(value, true);
    }

    private static void writeRawLong(long value, Output out) {
        // With optimizePositive set to false, Kryo zigzag-encodes the value, so small negative
        // numbers also stay short.
        out.writeVarLong(value, false);
    }

    static void writeVarInt(int value, Output out) {
        out.writeVarInt(value, true);
    }

    private static void writeRawInt(int value, Output out) {
        out.writeVarInt(value, false);
    }

    static void writeBoolean(boolean value, Output out) {
        out.writeBoolean(value);
    }

    static void writeEnum(Enum<?> value, Output out) {
        // The ordinal is narrowed and then emitted as a single byte, the width readEnum expects.
        writeOrdinal(Numbers.narrow(value.ordinal()), out);
    }

    private DataWriters() {
    }

}
