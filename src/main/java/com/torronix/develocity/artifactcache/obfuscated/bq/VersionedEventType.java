/*
 * Derives every id, version and event type getter of EventTypeInfo from one stored
 * EventTypeIdentity, which EventTypeIdentity.assignIds sets through setIdentity. Each getter reads
 * getIdentity afresh, so none gives meaningful results until assignment has run.
 */
package com.torronix.develocity.artifactcache.obfuscated.bq;

import com.torronix.enterprise.version.buildagent.BuildToolType;

/**
 * The identity of an event type.
 * The types are those declared by {@link EventType} enumerations.
 */
public interface VersionedEventType<T extends Enum<T> & EventType> extends EventTypeInfo {
  void setIdentity(EventTypeIdentity<T> identity);

  EventTypeIdentity<T> getIdentity();

  @Override
  default BuildToolType getBuildToolType() {
    // Taken from the event type constant rather than the identity, which keeps only the packed
    // tool bits.
    return getTypedEventType().getBuildToolType();
  }

  @Override
  default short getId() {
    return getIdentity().id;
  }

  default T getTypedEventType() {
    return getIdentity().eventType;
  }

  @Override
  default byte getEventTypeId() {
    return getIdentity().eventTypeId;
  }

  @Override
  default byte getVersionOrdinal() {
    return getIdentity().versionOrdinal;
  }

  @Override
  default short getMajorVersion() {
    return getIdentity().majorVersion;
  }

  @Override
  default short getMinorVersion() {
    return getIdentity().minorVersion;
  }

  @Override
  default EventType getEventType() {
    // The same constant as getTypedEventType, widened to EventType.
    return getTypedEventType();
  }

}
