/*
 * Decodes values in the wire layout produced by DataWriters, reading from a Kryo Input.
 * Collections start with an optional null bitmask, then a size, then only the non-null elements,
 * each read by a caller-supplied Supplier. Strings are deduplicated through a caller-owned list
 * shared across one stream, so reads must happen in the same order as the writes.
 */
package com.torronix.develocity.artifactcache.obfuscated.bits;

import com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions;
import com.esotericsoftware.kryo.io.Input;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.LongStream;

public final class DataReaders {

    /**
     * Sizes up to this many bytes are read in one array; larger ones are read in pieces of this
     * size.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    static byte readByte(Input in) {
        return in.readByte();
    }

    static short readShort(Input in) {
        return in.readShort();
    }

    static int readInt(Input in) {
        return in.readInt();
    }

    static <V> List<V> readNullableList(Supplier<V> reader, Input in) {
        // Bit i set means element i was null and has no encoded bytes, so the element reader is
        // skipped for it.
        BitSet nulls = readNullabilityBits(in);

        int size = readVarInt(in);
        List<V> list = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            list.add(nulls.get(i) ? null : reader.get());
        }

        // Copying into an array and wrapping it with Arrays.asList gives a fixed-size list:
        // elements can be replaced but not added or removed.
        @SuppressWarnings("unchecked")
        V[] items = (V[]) list.toArray();

        return Arrays.asList(items);
    }

    static <V> Set<V> readNullableSet(Supplier<V> reader, Input in) {
        BitSet nulls = readNullabilityBits(in);

        int size = readVarInt(in);
        Set<V> items = new HashSet<>();

        for (int i = 0; i < size; i++) {
            items.add(nulls.get(i) ? null : reader.get());
        }

        return items;
    }

    static <K, V> Map<K, V> readNullableMap(Supplier<K> keyReader, Supplier<V> valueReader, Input in) {
        BitSet nulls = readNullabilityBits(in);

        int size = readVarInt(in);
        Map<K, V> map = new HashMap<>();

        // Keys are always encoded; only the value at position i may be absent, according to the
        // mask.
        for (int i = 0; i < size; i++) {
            K key = keyReader.get();
            map.put(key, nulls.get(i) ? null : valueReader.get());
        }

        return map;
    }

    private static BitSet readNullabilityBits(Input in) {
        // The mask is a count of 64-bit words, each a zigzag varint. A count of 0 yields an empty
        // BitSet, so no element is treated as null. With 70 elements and one null at index 65, two
        // words are read.
        int size = readVarInt(in);

        LongStream.Builder words = LongStream.builder();

        for (int i = 0; i < size; i++) {
            words.add(readRawLong(in));
        }

        return BitSet.valueOf(words.build().toArray());
    }

    static <K, V> Map<K, V> readMap(Supplier<K> keyReader, Supplier<V> valueReader, Input in) {
        int size = readVarInt(in);
        Map<K, V> map = new HashMap<>();

        for (int i = 0; i < size; i++) {
            K key = keyReader.get();
            map.put(key, valueReader.get());
        }

        return map;
    }

    static <T> List<T> readList(Supplier<T> reader, Input in) {
        int size = readVarInt(in);
        List<T> list = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            list.add(reader.get());
        }

        @SuppressWarnings("unchecked")
        T[] items = (T[]) list.toArray();

        return Arrays.asList(items);
    }

    static <T> Set<T> readSet(Supplier<T> reader, Input in) {
        int size = readVarInt(in);
        Set<T> items = new HashSet<>();

        for (int i = 0; i < size; i++) {
            items.add(reader.get());
        }

        return items;
    }

    static byte[] readBytes(Input in) {
        int size = readVarInt(in);
        return readBytesOfSize(size, in);
    }

    /**
     * Each read must fill its buffer completely, or checkState fails.
     */
    static byte[] readBytesOfSize(int size, Input in) {
        if (size <= READ_CHUNK_SIZE) {
            byte[] bytes = new byte[size];
            int read = in.read(bytes);
            Preconditions.checkState(read == bytes.length, () -> "Read too few bytes: " + read + " != " + bytes.length);
            return bytes;
        }

        // For a size of 20000, this loop reads chunks of 8192, 8192 and 3616 bytes, appending each
        // to the stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        int remaining = size;

        while (remaining > 0) {
            byte[] chunk = new byte[Math.min(remaining, READ_CHUNK_SIZE)];
            int read = in.read(chunk);
            // total is the number of bytes obtained so far, used only in the failure message.
            int total = size - remaining + Math.max(read, 0);
            Preconditions.checkState(read == chunk.length, () -> "Read too few bytes: " + total + " != " + size);
            bytes.write(chunk, 0, read);
            remaining -= read;
        }

        return bytes.toByteArray();
    }

    static String readString(Input in, List<String> visitedStrings) {
        // The length is zigzag-encoded, so the negative back-references stay short.
        int length = readRawInt(in);

        // A negative length refers back to a string that was already read
        if (length < 0) {
            // A length of -1 maps to index 0 and -3 to index 2 in the list of strings read so far.
            return visitedStrings.get(-1 - length);
        }

        StringBuilder chars = new StringBuilder();

        for (int i = 0; i < length; i++) {
            // Each char was written as its own varint.
            chars.append((char) readVarInt(in));
        }

        String s = chars.toString();
        // New strings are appended in read order, so their indexes match those the writer
        // assigned.
        visitedStrings.add(s);
        return s;
    }

    static long readLong(Input in) {
        return in.readLong();
    }

    static long readVarLong(Input in) {
        return in.readVarLong(true);
    }

    private static long readRawLong(Input in) {
        return in.readVarLong(false);
    }

    static int readVarInt(Input in) {
        return in.readVarInt(true);
    }

    private static int readRawInt(Input in) {
        return in.readVarInt(false);
    }

    static boolean readBoolean(Input in) {
        return in.readBoolean();
    }

    static <T> T readEnum(T[] values, Input in) {
        // The ordinal is one signed byte, so only indexes 0 to 127 resolve.
        return values[in.readByte()];
    }

    private DataReaders() {
    }

}
