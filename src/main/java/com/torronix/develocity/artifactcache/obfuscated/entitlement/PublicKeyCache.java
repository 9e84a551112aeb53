/*
 * Builds the RSA public key from the modulus and exponent supplied by CliKeys on first use and
 * keeps it in a static field for all later calls. Because the accessor is synchronized, concurrent
 * first calls parse only once. A parse failure becomes an IllegalStateException and leaves the
 * field null, so the next call tries again.
 */
package com.torronix.develocity.artifactcache.obfuscated.entitlement;

import com.torronix.develocity.artifactcache.cli.CliKeys;
import com.torronix.develocity.artifactcache.obfuscated.crypto.RsaKeyParser;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

final class PublicKeyCache {

    private static RSAPublicKey cachedKey;

    static synchronized RSAPublicKey publicKey() {
        if (cachedKey == null) {
            try {
                cachedKey = RsaKeyParser.parsePublicKey(CliKeys.publicKeyModulus(), CliKeys.publicKeyExponent());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("RSA algorithm not found", e);
            } catch (InvalidKeySpecException e) {
                throw new IllegalStateException("Could not read public key", e);
            }
        }
        return cachedKey;
    }
}
