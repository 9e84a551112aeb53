// Stand-in for the class of the same name in com.authlete:http-message-signatures (RFC 9421),
// which Maven Central does not serve. It holds only the members the mtls package calls.
package com.authlete.hms;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;

public final class SignatureBase {

    private final String text;
    final String serializedMetadata;

    SignatureBase(String text, String serializedMetadata) {
        this.text = text;
        this.serializedMetadata = serializedMetadata;
    }

    public byte[] sign(HttpSigner signer) throws SignatureException {
        return signer.sign(text.getBytes(StandardCharsets.UTF_8));
    }
}
