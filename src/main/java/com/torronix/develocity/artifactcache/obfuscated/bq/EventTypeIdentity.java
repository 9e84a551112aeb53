/*
 * Assigns each versioned-event-type enum constant an identity. The matching event type constant is
 * found from its event class name and checked against it. Versions are numbered per event type in
 * declaration order. Build tool, version and event type are packed into a unique short id, and the
 * identity is stored on the constant through setIdentity.
 */
package com.torronix.develocity.artifactcache.obfuscated.bq;

import com.torronix.enterprise.version.buildagent.BuildToolType;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions.checkState;

final class EventTypeIdentity<T extends EventType> {
  /**
   * Matches e.g. BuildQualificationEndedEvent_1_0 as type name, major 1, minor 0.
   */
  static final Pattern VERSIONED_NAME_PATTERN = Pattern.compile("([a-zA-Z]+)_(\\d+)_(\\d+)");
  /**
   * Zero-width split before each uppercase letter, so BuildQualificationEndedEvent becomes
   * BUILD_QUALIFICATION_ENDED_EVENT at the join below.
   */
  private static final Pattern CAMEL_CASE_SPLIT_PATTERN = Pattern.compile("(?=\\p{Lu})");
  final T eventType;
  final byte eventTypeId;
  final byte versionOrdinal;
  final short majorVersion;
  final short minorVersion;
  final short id;

  private EventTypeIdentity(
    T eventType,
    byte eventTypeId,
    byte versionOrdinal,
    short majorVersion,
    short minorVersion,
    short id
  ) {
    this.eventType = eventType;
    this.eventTypeId = eventTypeId;
    this.versionOrdinal = versionOrdinal;
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
    this.id = id;
  }

  public static <
    E extends Enum<E> & EventType,
    V extends Enum<V> & VersionedEventType<E>
  > void assignIds(
    Class<V> versionedEventTypeType,
    Class<E> eventTypeType,
    BuildToolType buildToolType
  ) {
    try {
      Map<E, Byte> versionOrdinals = new EnumMap<>(eventTypeType);
      byte buildToolId = (byte) buildToolType.ordinal();
      Set<Short> ids = new HashSet<>();
      for (V versionedEventType : versionedEventTypeType.getEnumConstants()) {
        EventTypeInfo.EventTypeDescriptor descriptor = EventTypeInfo.describe(versionedEventType.getEventClass());
        String eventTypeName = CAMEL_CASE_SPLIT_PATTERN
          .splitAsStream(descriptor.typeName)
          .map(s -> s.toUpperCase(Locale.ROOT))
          .collect(Collectors.joining("_"));

        E eventType = Enum.valueOf(eventTypeType, eventTypeName);
        // The derived constant must report exactly the type name taken from the class name.
        checkState(descriptor.typeName.equals(eventType.getTypeName()), () -> descriptor.typeName + " != " + eventType.getTypeName());
        // The build tool ordinal fills the top bits of every id, so each event type must belong to
        // this tool.
        checkState(eventType.getBuildToolType() == buildToolType, () -> eventType.getBuildToolType() + " != " + buildToolType);

        byte eventTypeId = (byte) eventType.ordinal();

        // The first constant of an event type gets 0 and each later one one more, e.g. X_1_0 then
        // X_1_1 give 0 and 1.
        byte versionOrdinal = versionOrdinals.compute(eventType, (k, v) -> (byte) (v == null ? 0 : v + 1));
        // id layout: build tool | version ordinal | event type id
        short id = (short) ((buildToolId << EventTypeInfo.VERSION_BITS | versionOrdinal) << EventTypeInfo.EVENT_TYPE_BITS | (eventTypeId & 0xff));
        // With tool ordinal 1, version ordinal 2 and event type ordinal 3, the id is
        // ((1<<5|2)<<8)|3 = 8707. The & 0xff keeps an ordinal above 127 from sign-extending, and a
        // repeated id fails here.
        checkState(ids.add(id), () -> "Duplicate id " + id + "!");

        versionedEventType.setIdentity(new EventTypeIdentity<>(eventType, eventTypeId, versionOrdinal, descriptor.major, descriptor.minor, id));
      }
    } catch (Exception e) {
      // Any failure, including an unknown constant name from Enum.valueOf, is rethrown with its
      // cause.
      throw new IllegalStateException(e);
    }
  }
}
