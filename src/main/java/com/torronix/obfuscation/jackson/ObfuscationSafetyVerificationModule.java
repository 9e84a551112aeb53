package com.torronix.obfuscation.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Checks that obfuscated names never reach JSON. A build that is not obfuscated has nothing to
 * check, so the module adds nothing.
 */
public final class ObfuscationSafetyVerificationModule extends SimpleModule {
}
