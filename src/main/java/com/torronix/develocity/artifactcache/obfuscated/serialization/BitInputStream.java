package com.torronix.develocity.artifactcache.obfuscated.serialization;

import com.esotericsoftware.kryo.io.Input;

import java.io.InputStream;

/**
 * Buffered reader of fixed-width and variable-length values, as written by {@link BitOutputStream}.
 */
public class BitInputStream extends Input {

    public BitInputStream(InputStream in) {
        super(in);
    }

}
