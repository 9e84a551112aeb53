package com.torronix.develocity.artifactcache.obfuscated.bq;

import com.torronix.develocity.artifactcache.obfuscated.bu.EventData;
import com.torronix.enterprise.version.buildagent.BuildToolType;

import java.util.regex.Matcher;

import static com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions.checkState;

/**
 * The three bit widths add up to 16, which is the size of the short returned by getId.
 */
public interface EventTypeInfo {
  /**
   * The number of bits to use to identify the tool of an event type.
   */
  byte BUILD_TOOL_BITS = 3;

  /**
   * The number of bits to use to identify the version of an event type.
   */
  byte VERSION_BITS = 5;

  /**
   * The number of bits to use to identify an event type.
   */
  byte EVENT_TYPE_BITS = 8;

  /**
   * The name of the type to which the event data belongs.
   * @see #getBuildToolType()
   * @see #getEventClassName()
   */
  String getTypeName();

  /**
   * The ordinal of the version of the event data.
   */
  int getOrdinal();

  /**
   * The build tool to which the event data belongs.
   * @see #getTypeName()
   * @see #getEventClassName()
   */
  BuildToolType getBuildToolType();

  /**
   * The event data class.
   * {@link Class#getSimpleName() Its simple name} has the format (eg {@code BuildQualificationEndedEvent_1_0}).
   * Its "type name" component can be extracted using {@link #describe(Class)}.
   *
   * @see #getBuildToolType()
   * @see #getEventClassName()
   */
  Class<? extends EventData> getEventClass();

  /**
   * Equivalent to {@link #getEventClass()}{@link Class#getSimpleName() .getSimpleName()} (eg {@code BuildQualificationEndedEvent_1_0}).
   *
   * @see #getTypeName()
   * @see #getBuildToolType()
   * @see #getEventClass()
   */
  default String getEventClassName() {
    return getEventClass().getSimpleName();
  }

  short getId();
  EventType getEventType();
  byte getEventTypeId();
  byte getVersionOrdinal();
  short getMajorVersion();
  short getMinorVersion();

  /**
   * Parts parsed from a versioned class name. Only describe creates instances.
   */
  class EventTypeDescriptor {
    public final String typeName;
    public final short major;
    public final short minor;

    private EventTypeDescriptor(String typeName, short major, short minor) {
      this.typeName = typeName;
      this.major = major;
      this.minor = minor;
    }
  }

  /**
   * find is used rather than matches, so the pattern may match inside a longer name. For example,
   * BuildQualificationEndedEvent_1_0 gives type name BuildQualificationEndedEvent, major 1 and
   * minor 0.
   */
  static EventTypeDescriptor describe(Class<? extends EventData> eventClass) {
    String eventName = eventClass.getSimpleName();
    Matcher matcher = EventTypeIdentity.VERSIONED_NAME_PATTERN.matcher(eventName);
    checkState(matcher.find(), () -> eventName + " is not a valid event data class name");
    String typeName = matcher.group(1);
    // Version digits beyond the short range make parseShort throw NumberFormatException.
    short major = Short.parseShort(matcher.group(2));
    short minor = Short.parseShort(matcher.group(3));
    return new EventTypeDescriptor(typeName, major, minor);
  }
}
