/*
 * Wraps output and input streams in Zstandard compressing and decompressing streams from the
 * zstd-jni library, and checks whether a byte array begins with the Zstandard frame magic number.
 * Every wrapper gets its buffers from the library's shared RecyclingBufferPool. The magic bytes
 * are computed once, when the class loads, from the library's own magic number.
 */
package com.torronix.develocity.artifactcache.obfuscated.compression;

import com.github.luben.zstd.RecyclingBufferPool;
import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdInputStreamNoFinalizer;
import com.github.luben.zstd.ZstdOutputStreamNoFinalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ZstdStreams {
    /**
     * Integer.reverseBytes swaps the byte order, and magicBytes then writes the most significant
     * byte first, so the array holds the magic number low byte first, which is the little-endian
     * order a Zstandard frame stores it in.
     */
    private static final byte[] MAGIC_BYTES =
        magicBytes(Integer.reverseBytes(Zstd.magicNumber()));

    private ZstdStreams() {
    }

    public static OutputStream wrapOutput(OutputStream output) throws IOException {
        return new ZstdOutputStreamNoFinalizer(output, RecyclingBufferPool.INSTANCE);
    }

    public static OutputStream wrapOutputWithLevel(OutputStream output, int level)
        throws IOException {
        return new ZstdOutputStreamNoFinalizer(output, RecyclingBufferPool.INSTANCE, level);
    }

    public static OutputStream wrapOutputWithLevelAndFlush(
        OutputStream output, int level, boolean closeFrameOnFlush
    ) throws IOException {
        ZstdOutputStreamNoFinalizer stream =
            new ZstdOutputStreamNoFinalizer(output, RecyclingBufferPool.INSTANCE, level);
        // When true, each flush() also ends the current Zstandard frame instead of only pushing
        // out buffered data.
        stream.setCloseFrameOnFlush(closeFrameOnFlush);
        return stream;
    }

    public static InputStream wrapInput(InputStream input) throws IOException {
        return new ZstdInputStreamNoFinalizer(input, RecyclingBufferPool.INSTANCE);
    }

    public static boolean hasMagic(byte[] bytes) {
        // Arrays shorter than four bytes cannot hold the magic number, so they return false
        // instead of indexing past the end; a null array throws NullPointerException here.
        if (bytes.length < 4) {
            return false;
        } else {
            return bytes[0] == MAGIC_BYTES[0]
                && bytes[1] == MAGIC_BYTES[1]
                && bytes[2] == MAGIC_BYTES[2]
                && bytes[3] == MAGIC_BYTES[3];
        }
    }

    /**
     * Splits the int into four bytes, most significant first; for example 0x11223344 gives 0x11,
     * 0x22, 0x33, 0x44.
     */
    private static byte[] magicBytes(int magic) {
        return new byte[]{
            (byte) (magic >> 24),
            (byte) (magic >> 16),
            (byte) (magic >> 8),
            (byte) (magic)
        };
    }
}
