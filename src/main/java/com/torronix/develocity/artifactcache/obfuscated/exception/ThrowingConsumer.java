/*
 * Consumer that may throw checked exceptions, adapted by Exceptions.uncheckedConsumer.
 */
package com.torronix.develocity.artifactcache.obfuscated.exception;

@FunctionalInterface
public interface ThrowingConsumer<T> {
    void consume(T t) throws Exception;
}
