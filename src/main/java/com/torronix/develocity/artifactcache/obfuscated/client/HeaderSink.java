/*
 * Defines a target for HTTP headers that can be set eagerly or through a value supplier, and that
 * also exposes a fixed set of user-specified headers; both factories here return sinks whose
 * setters and clear do nothing.
 */
package com.torronix.develocity.artifactcache.obfuscated.client;

import java.util.function.Supplier;

public interface HeaderSink {
    UserSpecifiedHeaders getHeaders();

    void setHeaderLazily(String name, Supplier<String> valueSupplier);

    void setHeader(String name, String value);

    void clear();

    /**
     * getHeaders always returns the headers passed in, and anything given to the setters is
     * discarded, so getHeaders never reflects those calls.
     */
    static HeaderSink of(UserSpecifiedHeaders headers) {
        return new HeaderSink() {
            @Override
            public UserSpecifiedHeaders getHeaders() {
                return headers;
            }

            @Override
            public void setHeaderLazily(String name, Supplier<String> valueSupplier) {
                // do nothing
            }

            @Override
            public void setHeader(String name, String value) {
                // do nothing
            }

            @Override
            public void clear() {
                // do nothing
            }
        };
    }

    /**
     * Works like of, except that each getHeaders call builds a fresh empty header set.
     */
    static HeaderSink empty() {
        return new HeaderSink() {
            @Override
            public UserSpecifiedHeaders getHeaders() {
                return UserSpecifiedHeaders.empty();
            }

            @Override
            public void setHeaderLazily(String name, Supplier<String> valueSupplier) {
                // do nothing
            }

            @Override
            public void setHeader(String name, String value) {
                // do nothing
            }

            @Override
            public void clear() {
                // do nothing
            }
        };
    }
}
