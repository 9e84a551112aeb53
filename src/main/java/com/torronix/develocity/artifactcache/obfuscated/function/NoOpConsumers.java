/*
 * One shared consumer that ignores its argument, handed out as a Consumer of any type.
 */
package com.torronix.develocity.artifactcache.obfuscated.function;

import java.util.function.Consumer;

public final class NoOpConsumers {

    private static final Consumer<Object> NO_OP = __ -> {};

    @SuppressWarnings("unchecked")
    public static <T> Consumer<T> noOp() {
        return (Consumer<T>) NO_OP;
    }
}
