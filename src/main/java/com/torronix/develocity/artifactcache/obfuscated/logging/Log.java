/*
 * Plain logging contract with four levels plus lifecycle, and one info overload that carries a
 * throwable.
 */
package com.torronix.develocity.artifactcache.obfuscated.logging;

public interface Log {

    void info(String message);

    void error(String message);

    void warn(String message);

    void debug(String message);

    void info(String message, Throwable throwable);

    void lifecycle(String message);

}
