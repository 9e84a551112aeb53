/*
 * Returns the modulus and exponent of the built-in public key as strings. Each call assembles the
 * value through Defaults; nothing is held in a field.
 */
package com.torronix.develocity.artifactcache.cli;

import com.torronix.develocity.artifactcache.obfuscated.settings.Defaults;

/**
 * The built-in public key that verifies the Edge's entitlement token.
 */
public final class CliKeys {

    private CliKeys() {
    }

    public static String publicKeyModulus() {
        return Defaults.assembleFirst();
    }

    public static String publicKeyExponent() {
        return Defaults.assembleSecond();
    }
}
