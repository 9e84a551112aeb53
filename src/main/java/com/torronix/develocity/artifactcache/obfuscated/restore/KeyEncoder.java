package com.torronix.develocity.artifactcache.obfuscated.restore;

import java.util.Locale;

import org.apache.commons.codec.binary.Base32;

/**
 * Turns bytes into lowercase, unpadded base32. Each 5 input bytes give 8 characters; a single byte
 * gives 2 characters once the 6 padding characters are stripped.
 */
public final class KeyEncoder {

    private KeyEncoder() {
    }

    /**
     * Locale.ROOT below keeps the lowercase result independent of the default locale.
     */
    private static final Base32 ENCODER = Base32.builder().setLineLength(0).get();

    /**
     * @return the lowercase, unpadded base32 representation of the given bytes.
     */
    public static String encode(byte[] bytes) {
        // get the encoded value, then strip off the padding
        String encoded = ENCODER.encodeToString(bytes).replace("=", ""); //NOSONAR
        // A line length of 0 means no line separators are added, so there is no
        // whitespace to strip
        return encoded.toLowerCase(Locale.ROOT);
    }
}
