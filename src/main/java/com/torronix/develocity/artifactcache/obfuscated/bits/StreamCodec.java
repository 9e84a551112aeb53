package com.torronix.develocity.artifactcache.obfuscated.bits;

import com.torronix.develocity.artifactcache.obfuscated.serialization.Codec;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for codecs that work on bit streams. Subclasses implement readValue and writeValue; read
 * and write only adapt plain streams.
 */
public abstract class StreamCodec<T> implements Codec<T> {

    @Override
    public T read(InputStream in) {
        // A stream that is already a Kryo Input is passed through unchanged, so nested codecs
        // share one instance. Any other stream gets a new wrapper on each call.
        Input input = in instanceof Input ? (Input) in : new Input(in);
        return readValue(input);
    }

    protected abstract T readValue(Input in);

    @Override
    public void write(T value, OutputStream out) {
        // Same pass-through rule as in read: an existing Kryo Output is reused, and any other
        // stream is wrapped.
        Output output = out instanceof Output ? (Output) out : new Output(out);
        writeValue(value, output);
    }

    protected abstract void writeValue(T value, Output out);

}
