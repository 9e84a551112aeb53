/*
 * Looks up the type info that describes a given event data class.
 */
package com.torronix.develocity.artifactcache.obfuscated.bq;

import com.torronix.develocity.artifactcache.obfuscated.bu.EventData;

public interface EventTypeResolver {
  EventTypeInfo resolve(Class<? extends EventData> eventType);
}
