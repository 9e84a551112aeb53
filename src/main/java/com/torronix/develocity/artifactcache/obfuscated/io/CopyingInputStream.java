package com.torronix.develocity.artifactcache.obfuscated.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a byte stream, adding helpers that copy its bytes to an output stream.
 *
 * <p>Not thread-safe. Not buffered.
 */
public class CopyingInputStream extends InputStream {

    private final InputStream source;

    public CopyingInputStream(InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }

    /**
     * Inputs greater than or equal to {@code size} bytes will be rotated; that is, the most recent {@code size} bytes.
     * Inputs less than {@code size} will output just those bytes. An empty input writes nothing.
     */
    public void writeRotated(OutputStream sink, int size) throws IOException {
        // Each chunk overwrites the buffer from index 0. After the loop, [0, len) holds the newest
        // bytes and [len, size) the tail of the previous chunk. Example: size 4 and input
        // ABCDEFGHIJ give chunks ABCD, EFGH, IJ; buf ends as IJGH and the output is GHIJ.
        byte[] buf = new byte[size];
        int len;
        int chunks = 0;
        do {
            len = readFully(buf, 0, size);
            ++chunks;
        } while (len == size);
        if (chunks == 1 && len != 0) {
            sink.write(buf, 0, len);
        } else if (chunks > 1) {
            // rotate: the older bytes [len, size) first, then the most recent bytes [0, len)
            sink.write(buf, len, size - len);
            sink.write(buf, 0, len);
        }
    }

    public void copyTo(OutputStream out, int length) throws IOException {
        byte[] buf = new byte[8 * 1024];
        // Stops early at end of stream, so fewer than length bytes may be copied. A length of 0 or
        // less copies nothing.
        for (int remaining = length, n;
                remaining > 0 && (n = read(buf, 0, Math.min(remaining, buf.length))) >= 0;
                remaining -= n) {
            out.write(buf, 0, n);
        }
    }

    private int readFully(byte[] b, int off, int len) throws IOException {
        int length = b.length;
        // ORing the three values tests for any negative one at once through the sign bit.
        if ((length | off | len) < 0 || len > length - off) {
            throw new IndexOutOfBoundsException(String.format("Range [%s, %<s + %s) out of bounds for length %s",
                    off, len, length));
        }
        int n = 0;
        // Loops because read may return fewer bytes than asked. A result below len means end of
        // stream.
        while (n < len) {
            int count = read(b, off + n, len - n);
            if (count < 0) {
                break;
            }
            n += count;
        }
        return n;
    }
}
