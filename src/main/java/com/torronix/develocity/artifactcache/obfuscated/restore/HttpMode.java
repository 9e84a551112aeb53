/*
 * Selects how the cache client negotiates HTTP/1 or HTTP/2 connections.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

public enum HttpMode {
    HTTP2_PRIOR_KNOWLEDGE,
    HTTP1_COMPATIBILITY,
    HTTP1_PREFERRED
}
