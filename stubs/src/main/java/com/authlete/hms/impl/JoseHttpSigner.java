// Stand-in for the class of the same name in com.authlete:http-message-signatures (RFC 9421),
// which Maven Central does not serve. It holds only the members the mtls package calls.
package com.authlete.hms.impl;

import com.authlete.hms.HttpSigner;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;

import java.security.SignatureException;

/**
 * Signs with a private RSA or EC JWK; EC signatures come in the JWS form (R and S concatenated).
 */
public final class JoseHttpSigner implements HttpSigner {

    private final JWK key;
    private final JWSAlgorithm algorithm;

    public JoseHttpSigner(JWK key, JWSAlgorithm algorithm) {
        this.key = key;
        this.algorithm = algorithm;
    }

    @Override
    public byte[] sign(byte[] signatureBase) throws SignatureException {
        try {
            JWSSigner signer = key instanceof ECKey ec ? new ECDSASigner(ec) : new RSASSASigner(key.toRSAKey());
            return signer.sign(new JWSHeader(algorithm), signatureBase).decode();
        } catch (JOSEException e) {
            throw new SignatureException(e);
        }
    }
}
