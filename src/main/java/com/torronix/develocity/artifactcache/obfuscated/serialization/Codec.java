/*
 * Contract for decoding one T from an input stream and encoding one T to an output stream.
 */
package com.torronix.develocity.artifactcache.obfuscated.serialization;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes values of one type from and to streams.
 */
public interface Codec<T> {

    T read(InputStream in);

    void write(T value, OutputStream out);

}
