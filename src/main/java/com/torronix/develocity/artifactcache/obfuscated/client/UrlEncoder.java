/*
 * Path segments pass through unchanged, so any quoting of special characters must happen where the
 * URI is built.
 */
package com.torronix.develocity.artifactcache.obfuscated.client;

final class UrlEncoder {

    private UrlEncoder() {
    }

    /**
     * Returns the segment as it is: RequestAddress builds the URI with the multi-argument
     * java.net.URI constructor, which quotes every character that is illegal in a path, so
     * escaping here would be doubled.
     */
    static String encode(String pathSegment) {
        return pathSegment;
    }
}
