/*
 * Adapts a byte array, kept as passed and not copied, to Payload: length is its size and writeTo
 * writes it whole in one call.
 */
package com.torronix.develocity.artifactcache.obfuscated.http2;

import java.io.IOException;
import java.io.OutputStream;

final class ByteArrayPayload implements Payload {

    private final byte[] bytes;

    ByteArrayPayload(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public int length() {
        return bytes.length;
    }

    @Override
    public void writeTo(OutputStream sink) throws IOException {
        sink.write(bytes);
    }
}
