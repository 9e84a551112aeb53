/*
 * Rebuilds an RSA public key from its two base64url-encoded numbers using the platform KeyFactory.
 */
package com.torronix.develocity.artifactcache.obfuscated.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

public final class RsaKeyParser {

    private RsaKeyParser() {
    }

    /**
     * Modulus and exponent are unsigned big-endian numbers in unpadded base64url, as in a JWK.
     */
    public static RSAPublicKey parsePublicKey(String modulus, String exponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The URL decoder accepts unpadded input. It rejects characters outside the URL-safe
        // alphabet with IllegalArgumentException, which is not one of the declared exceptions.
        Base64.Decoder decoder = Base64.getUrlDecoder();
        // Signum 1 reads the bytes as a positive number even when the top bit of the first byte is
        // set.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, decoder.decode(modulus)), new BigInteger(1, decoder.decode(exponent)));
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    }
}
