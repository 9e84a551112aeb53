package com.torronix.develocity.artifactcache.obfuscated.serialization;

import com.esotericsoftware.kryo.io.Output;

import java.io.OutputStream;

/**
 * Buffered writer of fixed-width and variable-length values; flush it to reach the target stream.
 */
public class BitOutputStream extends Output {

    public BitOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Writes the value as one byte.
     */
    public void writeByteValue(short value) {
        writeByte((byte) value);
    }

}
