/*
 * Callback taking three arguments and returning nothing, like Consumer and BiConsumer.
 */
package com.torronix.develocity.artifactcache.obfuscated.function;

public interface TriConsumer<K, V, S> {

    void accept(K arg1, V arg2, S arg3);

}
