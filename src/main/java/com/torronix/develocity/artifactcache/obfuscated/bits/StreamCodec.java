package com.torronix.develocity.artifactcache.obfuscated.bits;

import com.torronix.develocity.artifactcache.obfuscated.serialization.Codec;
import com.torronix.develocity.artifactcache.obfuscated.serialization.BitInputStream;
import com.torronix.develocity.artifactcache.obfuscated.serialization.BitOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for codecs that work on bit streams. Subclasses implement readValue and writeValue; read
 * and write only adapt plain streams.
 */
public abstract class StreamCodec<T> implements Codec<T> {

    @Override
    public T read(InputStream in) {
        // A stream that is already a BitInputStream is passed through unchanged, so nested codecs
        // share one instance. Any other stream gets a new wrapper on each call.
        BitInputStream bitIn = in instanceof BitInputStream ? (BitInputStream) in : new BitInputStream(in);
        return readValue(bitIn);
    }

    protected abstract T readValue(BitInputStream in);

    @Override
    public void write(T value, OutputStream out) {
        // Same pass-through rule as in read: an existing BitOutputStream is reused, and any other
        // stream is wrapped.
        BitOutputStream bitOut = out instanceof BitOutputStream ? (BitOutputStream) out : new BitOutputStream(out);
        writeValue(value, bitOut);
    }

    protected abstract void writeValue(T value, BitOutputStream out);

}
