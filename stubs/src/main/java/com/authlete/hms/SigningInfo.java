// Stand-in for the class of the same name in com.authlete:http-message-signatures (RFC 9421),
// which Maven Central does not serve. It holds only the members the mtls package calls.
package com.authlete.hms;

import com.nimbusds.jose.jwk.JWK;

import java.util.Base64;

/**
 * The outcome of one signing, with the values of the Signature and Signature-Input entries.
 */
public final class SigningInfo {

    private SignatureBase signatureBase;
    private byte[] signature;

    /**
     * The key signs through the signer; the outcome needs only the signature.
     */
    public SigningInfo setSigningKey(JWK signingKey) {
        return this;
    }

    public SigningInfo setSignatureBase(SignatureBase signatureBase) {
        this.signatureBase = signatureBase;
        return this;
    }

    public SigningInfo setSignature(byte[] signature) {
        this.signature = signature;
        return this;
    }

    /**
     * The signature as a structured-field byte sequence.
     */
    public String getSerializedSignature() {
        return ':' + Base64.getEncoder().encodeToString(signature) + ':';
    }

    public String getSerializedSignatureMetadata() {
        return signatureBase.serializedMetadata;
    }
}
