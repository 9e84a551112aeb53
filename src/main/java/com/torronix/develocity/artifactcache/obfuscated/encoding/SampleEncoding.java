package com.torronix.develocity.artifactcache.obfuscated.encoding;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

public final class SampleEncoding {
    /**
     * Marker value for a null sample.
     */
    public static final int NULL_MARKER = -1;

    private static final int MAX_ENCODED = 127;

    /**
     * Encode a sequence of nullable sample values (gaps are indicated by {@code null}) using a linear mapping of the highest sample to 127.
     */
    public static EncodedSamples encode(List<@Nullable Long> samples) {
        long max = maxOf(samples);
        final EncodedSamples result;
        // An empty or all-null list gives -1 here and takes the unscaled path.
        if (max <= MAX_ENCODED) {
            // No encoding needed, just map to byte array
            result = new EncodedSamples(ByteSampleCodec.encode(samples), MAX_ENCODED);
        } else {
            // The stored max lets decode undo the scaling: with max 1000, 500 encodes to 63 and
            // decodes to 496, so precision is lost.
            result = new EncodedSamples(encodeScaled(samples, max), max);
        }
        return result;
    }

    /**
     * The max sample for all rows will be computed and used as the max value mapped to 127. In other words, the rows will be compared to each other.
     */
    public static EncodedRows encodeAll(List<List<@Nullable Long>> samples) {
        // One maximum across all rows, so equal bytes in different rows mean equal values; no rows
        // gives -1.
        long max = samples.parallelStream()
            .mapToLong(SampleEncoding::maxOf)
            .max()
            .orElse(NULL_MARKER);

        final EncodedRows result;
        if (max <= MAX_ENCODED) {
            // No encoding needed, just map to byte array
            result = new EncodedRows(samples.stream().map(ByteSampleCodec::encode).collect(Collectors.toList()), MAX_ENCODED);
        } else {
            result = new EncodedRows(samples.stream().map(it -> encodeScaled(it, max)).collect(Collectors.toList()), max);
        }
        return result;
    }

    /**
     * Decodes samples encoded with {@link #encode}, mapping 127 back to the stored max value.
     */
    public static List<@Nullable Long> decode(EncodedSamples encoded) {
        return decodeLinear(encoded.bytes, encoded.max);
    }

    /**
     * The max sample for all rows will be used as the max value mapped to 127. In other words, the rows will be compared to each other.
     */
    public static List<List<@Nullable Long>> decodeAll(EncodedRows encoded) {
        return decodeAllLinear(encoded.rows, encoded.max);
    }

    public static List<@Nullable Long> decodeLinear(byte[] encoded, long max) {
        // Linear inverse of encodeScaled; truncation on both sides can make decoded values a
        // little lower than the originals.
        return decodeWith(encoded, it -> (long) (it / 127.0 * max));
    }

    public static List<List<@Nullable Long>> decodeAllLinear(List<byte[]> encoded, long max) {
        return decodeAllWith(encoded, it -> (long) (it / 127.0 * max));
    }

    public static EncodedSamples encodeLog(List<@Nullable Long> samples) {
        long max = samples
            .stream()
            .filter(Objects::nonNull)
            .max(Long::compareTo)
            .orElse((long) NULL_MARKER);

        // A maximum of 0 would make logMax zero and be divided by, so every non-negative sample is
        // written as 0.
        if (max == 0) {
            byte[] bs = encodeWith(samples, it -> 0);
            return new EncodedSamples(bs, 0L);
        }

        // log(v + 1) maps 0 to 0 and the maximum to 127; with max 1000, 31 encodes to 64 and
        // decodes to 32.
        double logMax = Math.log(max + 1);

        byte[] bs = encodeWith(
            samples, it -> Math.toIntExact(Math.round(
            Math.log(it + 1) / logMax * MAX_ENCODED
        )));
        return new EncodedSamples(
            bs,
            Math.max(0, max)
        );
    }


    public static List<@Nullable Long> decodeLog(EncodedSamples encoded) {
        return decodeLog(encoded.bytes, encoded.max);
    }

    public static List<@Nullable Long> decodeLog(byte[] encoded, long max) {
        // Inverts encodeLog: byte b decodes to round(exp(b * log(max + 1) / 127) - 1), so 127
        // gives max back.
        double scale = Math.log(max + 1) / MAX_ENCODED;
        return decodeWith(
            encoded,
            it -> Math.round(
                Math.exp(it * scale) - 1
            )
        );
    }

    private static long maxOf(List<@Nullable Long> samples) {
        return samples.stream()
            .filter(Objects::nonNull)
            .max(Long::compareTo)
            .orElse((long) NULL_MARKER);
    }

    private static byte[] encodeScaled(List<@Nullable Long> samples, long max) {
        // Truncation rounds scaled values down, e.g. 999 with max 1000 becomes 126.
        return encodeWith(samples, it -> (int) (((double) it / max) * MAX_ENCODED));
    }

    private static byte[] encodeWith(List<@Nullable Long> samples, ToIntFunction<Long> nonNullEncoder) {
        byte[] bs = new byte[samples.size()];
        for (int i = 0; i < samples.size(); i++) {
            @Nullable Long sample = samples.get(i);
            bs[i] = (byte) encodeValue(sample, nonNullEncoder);
        }
        return bs;
    }

    private static List<@Nullable Long> decodeWith(byte[] encoded, IntFunction<Long> nonNullDecoder) {
        List<@Nullable Long> samples = new ArrayList<>(encoded.length);
        // Decode by mapping back to the sample range
        for (byte sample : encoded) {
            samples.add(decodeValue(sample, nonNullDecoder));
        }
        return samples;
    }

    private static List<List<@Nullable Long>> decodeAllWith(List<byte[]> encoded, IntFunction<Long> nonNullDecoder) {
        return encoded.stream()
            .map(it -> {
                return decodeWith(it, nonNullDecoder);
            })
            .collect(Collectors.toList());
    }

    private static int encodeValue(@Nullable Long value, ToIntFunction<Long> nonNegativeValueEncoder) {
        // Negative samples bypass the encoder and are kept unscaled; a sample of -1 shares the
        // null marker and decodes as null.
        if (value == null) {
            // Null is stored as the marker value
            return NULL_MARKER;
        } else if (value < 0) {
            return Math.toIntExact(value);
        }
        return nonNegativeValueEncoder.applyAsInt(value);
    }

    private static @Nullable Long decodeValue(byte sample, IntFunction<Long> nonNegativeValueDecoder) {
        // Other negative bytes are returned as is and never passed through the decoder.
        if (sample == NULL_MARKER) {
            return null;
        } else if (sample < 0) {
            return (long) sample;
        }

        return nonNegativeValueDecoder.apply(sample);
    }

    public static class EncodedSamples {
        public final byte[] bytes;
        public final long max;

        public EncodedSamples(byte[] encoded, long max) {
            bytes = encoded;
            this.max = max;
        }
    }

    public static class EncodedRows {
        public final List<byte[]> rows;
        public final long max;

        public EncodedRows(List<byte[]> encoded, long max) {
            this.rows = encoded;
            this.max = max;
        }
    }

    private SampleEncoding() {
    }
}
