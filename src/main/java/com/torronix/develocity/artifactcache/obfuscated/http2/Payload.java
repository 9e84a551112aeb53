/*
 * Abstracts request body content that reports its byte length and writes itself to a stream; of
 * wraps a plain byte array.
 */
package com.torronix.develocity.artifactcache.obfuscated.http2;

import java.io.IOException;
import java.io.OutputStream;

public interface Payload {


    int length();

    void writeTo(OutputStream sink) throws IOException;


    static Payload of(byte[] payload) {
        return new ByteArrayPayload(payload);
    }

}
