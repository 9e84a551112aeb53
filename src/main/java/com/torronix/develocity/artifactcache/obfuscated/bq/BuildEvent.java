/*
 * Holds one recorded event: a normalized timestamp, an optional original time, a per-type ordinal,
 * the payload, and its versioned type. Callers read the public final fields directly. The only way
 * to create an instance is create, which stores the original time only when it differs from
 * timestamp. The constructor rejects a null payload or a null type. toString prints every field.
 */
package com.torronix.develocity.artifactcache.obfuscated.bq;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.bu.EventData;

import static com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions.requireNonNull;

/**
 * A recorded event.
 */
public final class BuildEvent<T extends EventData> {

    /**
     * The normalized recording timestamp.
     */
    public final long timestamp;

    /**
     * The actual original time at which the event took place, or {@code null} if not known or would be equal to {@link #timestamp}.
     */
    @Nullable
    public final Long actualTimestamp;

    /**
     * The ordinal of the event from the same type.
     */
    public final int ordinal;

    /**
     * The event specific data.
     */
    public final T data;

    /**
     * The type of the event.
     */
    public final EventTypeInfo versionedEventType;

    /**
     * Private so that every instance goes through create, which normalizes actualTimestamp.
     */
    private BuildEvent(long timestamp, @Nullable Long actualTimestamp, int ordinal, T data, EventTypeInfo versionedEventType) {
        this.timestamp = timestamp;
        this.actualTimestamp = actualTimestamp;
        this.ordinal = ordinal;
        // data and versionedEventType are required. The timestamps and ordinal are not checked.
        this.data = requireNonNull(data);
        this.versionedEventType = requireNonNull(versionedEventType);
    }

    /**
     * Generic in T, so the returned event keeps the payload's static type for callers that read
     * data.
     */
    public static <T extends EventData> BuildEvent<T> create(
        long timestamp,
        @Nullable Long actualTimestamp,
        int ordinal,
        T data,
        EventTypeInfo versionedEventType
    ) {
        // The null test comes first so the comparison never unboxes null. An actual time equal to
        // timestamp is stored as null. For example, (100, 100L) stores null and (100, 90L) stores
        // 90.
        Long nullableActualTimestamp = actualTimestamp == null || actualTimestamp == timestamp ? null : actualTimestamp;
        // The normalized actual time goes to the constructor, so no instance holds an actual time
        // equal to its timestamp.
        return new BuildEvent<>(
            timestamp,
            nullableActualTimestamp,
            ordinal,
            data,
            versionedEventType
        );
    }

    /**
     * The label reads "Event", not "BuildEvent". actualTimestamp prints as null when create folded
     * it into timestamp.
     */
    @Override
    public String toString() {
        return "Event{" +
               "timestamp=" + timestamp +
               ", actualTimestamp=" + actualTimestamp +
               ", ordinal=" + ordinal +
               ", data=" + data +
               ", versionedEventType=" + versionedEventType +
               '}';
    }

}
