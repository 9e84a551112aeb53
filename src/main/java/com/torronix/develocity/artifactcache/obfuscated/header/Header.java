package com.torronix.develocity.artifactcache.obfuscated.header;

/**
 * One HTTP request header; a request may carry several with the same name.
 */
public record Header(String name, String value) {
}
