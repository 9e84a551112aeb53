/*
 * Reports whether request-signature authentication is available; the answer is always false.
 */
package com.torronix.develocity.artifactcache.obfuscated.signature;

public final class HttpSignatures {

    private HttpSignatures() {
    }

    /**
     * Signature authentication is not offered by this program.
     */
    public static boolean isSupported() {
        return false;
    }
}
