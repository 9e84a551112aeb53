package com.torronix.develocity.artifactcache.obfuscated.bq;

import java.io.Closeable;
import java.util.function.Consumer;

/**
 * A sink of {@link BuildEvent} instances.
 */
public interface EventSink extends Closeable, Consumer<BuildEvent<?>> {
}
