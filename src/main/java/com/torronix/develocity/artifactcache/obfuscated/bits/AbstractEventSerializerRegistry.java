/*
 * Keeps one codec per constant of a single event-type enum. The subclass fills the map through
 * populate while this constructor runs. getSerializer then returns the codec cast to whatever data
 * type the caller asks for.
 */
package com.torronix.develocity.artifactcache.obfuscated.bits;

import com.torronix.develocity.artifactcache.obfuscated.serialization.Codec;
import com.torronix.develocity.artifactcache.obfuscated.bq.EventTypeInfo;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;

public abstract class AbstractEventSerializerRegistry<T extends Enum<T> & EventTypeInfo> {

    private final Map<T, Codec<?>> serializers;

    public AbstractEventSerializerRegistry(Class<T> vetClass) {
        this.serializers = new EnumMap<>(vetClass);
        populate((et, codec) -> serializers.put(et, codec));
    }

    @SuppressWarnings("unchecked")
    public <D> Codec<D> getSerializer(EventTypeInfo versionedEventType) {
        // The cast is unchecked, so a wrong D surfaces only when the codec is used; a type that
        // was never registered yields null.
        return (Codec<D>) serializers.get(versionedEventType);
    }

    protected abstract void populate(BiConsumer<T, Codec<?>> put);

}
