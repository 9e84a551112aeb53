/*
 * Compresses a sequence of longs as delta-of-delta values, each stored in the smallest of 1, 2, 4
 * or 8 big-endian bytes. encode writes the first sample as is, then the first difference, then the
 * change between consecutive differences, and decode reverses this by accumulating the values
 * back. The byte length of each entry is what tells decodeValue which width to read, so entries
 * must stay in separate arrays.
 */
package com.torronix.develocity.artifactcache.obfuscated.encoding;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class DeltaEncoding {
    public static List<byte[]> encode(List<Long> decoded) {
        if (decoded.isEmpty()) {
            return new ArrayList<>();
        }

        List<byte[]> encoded = new ArrayList<>();

        // Encode the initial sample as is
        long timeZero = decoded.get(0);
        long previousDelta = 0;
        long previousSample = timeZero;
        appendEncoded(encoded, timeZero);

        // Encode the first delta, then the differences between consecutive deltas
        for (int i = 1; i < decoded.size(); i++) {
            long sample = decoded.get(i);
            long delta = sample - previousSample;
            if (i == 1) {
                appendEncoded(encoded, delta);
            } else {
                // For evenly spaced samples this is zero, e.g. 10, 20, 30, 41 encodes as 10, 10,
                // 0, 1.
                appendEncoded(encoded, delta - previousDelta);
            }
            previousSample = sample;
            previousDelta = delta;
        }

        return encoded;
    }

    public static List<Long> decode(List<byte[]> encoded) {
        List<Long> decoded = new ArrayList<>();
        if (encoded.isEmpty()) {
            return decoded;
        }

        long previousSample = decodeValue(encoded.get(0));
        decoded.add(previousSample);
        if (encoded.size() <= 1) {
            return decoded;
        }

        long previousDelta = decodeValue(encoded.get(1));
        previousSample += previousDelta;
        decoded.add(previousSample);
        for (int i = 2; i < encoded.size(); i++) {
            // Tracing that example back, 10, 10, 0, 1 rebuilds deltas 10, 10, 11 and samples 10,
            // 20, 30, 41.
            previousDelta += decodeValue(encoded.get(i));
            previousSample += previousDelta;
            decoded.add(previousSample);
        }
        return decoded;
    }

    private static void appendEncoded(List<byte[]> encoded, long value) {
        encoded.add(encodeValue(value));
    }

    private static byte[] encodeValue(long value) {
        // Picks the narrowest width that holds the value, e.g. 300 needs a short (2 bytes) and
        // 70000 an int (4 bytes).
        if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            return new byte[]{(byte) value};
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            return ByteBuffer.allocate(Short.BYTES).putShort((short) value).array();
        } else if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return ByteBuffer.allocate(Integer.BYTES).putInt((int) value).array();
        } else {
            return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
        }
    }

    private static long decodeValue(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return switch (bytes.length) {
            // The array length alone selects the width; ByteBuffer reads big-endian and the value
            // is sign-extended to long.
            case Byte.BYTES -> buffer.get();
            case Short.BYTES -> buffer.getShort();
            case Integer.BYTES -> buffer.getInt();
            case Long.BYTES -> buffer.getLong();
            default -> throw new IllegalArgumentException("Unsupported byte array length: " + bytes.length);
        };
    }

    private DeltaEncoding() {
    }
}
