// Stand-in for the class of the same name in com.authlete:http-message-signatures (RFC 9421),
// which Maven Central does not serve. It holds only the members the mtls package calls.
package com.authlete.hms;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The signature parameters, serialised in the order they were set: strings as quoted strings,
 * times as epoch seconds.
 */
public final class SignatureMetadataParameters {

    private final Map<String, String> values = new LinkedHashMap<>();

    public SignatureMetadataParameters setAlg(String alg) {
        values.put("alg", quote(alg));
        return this;
    }

    public SignatureMetadataParameters setTag(String tag) {
        values.put("tag", quote(tag));
        return this;
    }

    public SignatureMetadataParameters setCreated(Instant created) {
        values.put("created", Long.toString(created.getEpochSecond()));
        return this;
    }

    public SignatureMetadataParameters setExpires(Instant expires) {
        values.put("expires", Long.toString(expires.getEpochSecond()));
        return this;
    }

    static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        values.forEach((name, value) -> text.append(';').append(name).append('=').append(value));
        return text.toString();
    }
}
