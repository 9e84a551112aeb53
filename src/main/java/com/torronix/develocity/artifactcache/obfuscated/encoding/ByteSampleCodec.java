package com.torronix.develocity.artifactcache.obfuscated.encoding;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores samples one per byte without scaling; decode returns them as written, with the -1 marker
 * read back as null.
 */
public final class ByteSampleCodec {
    /**
     * Stores each sample directly as a byte; values outside the byte range are rejected.
     */
    public static byte[] encode(List<@Nullable Long> samples) {
        byte[] bs = new byte[samples.size()];
        for (int i = 0; i < samples.size(); i++) {
            bs[i] = encodeValue(samples.get(i), samples);
        }
        return bs;
    }

    public static List<@Nullable Long> decode(byte[] encoded) {
        List<@Nullable Long> samples = new ArrayList<>(encoded.length);
        // Decode by mapping back to the sample range
        for (byte sample : encoded) {
            if (sample == SampleEncoding.NULL_MARKER) {
                samples.add(null);
            } else {
                samples.add((long) sample);
            }
        }
        return samples;
    }

    private static byte encodeValue(@Nullable Long l, List<@Nullable Long> samples) {
        // Long.MIN_VALUE is treated like null and written as the marker.
        if (l == null || l == Long.MIN_VALUE) {
            // Marker value for a missing value
            return SampleEncoding.NULL_MARKER;
        }

        // Checked here so the cast below never wraps: 200 fails instead of turning into -56.
        if (l < Byte.MIN_VALUE || l > Byte.MAX_VALUE) {
            throw new IllegalArgumentException("Value " + l + " is out of range for a byte, all values: " + samples);
        }
        return (byte) Math.toIntExact(l);
    }

    private ByteSampleCodec() {
    }
}
