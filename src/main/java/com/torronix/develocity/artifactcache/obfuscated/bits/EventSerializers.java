/*
 * Routes each event type to the codec registry of its build tool. A registry is created on first
 * use by loading a class whose name is built from this package and the tool's name. It is then
 * cached per tool in a synchronized EnumMap.
 */
package com.torronix.develocity.artifactcache.obfuscated.bits;

import com.torronix.develocity.artifactcache.obfuscated.bu.EventData;
import com.torronix.develocity.artifactcache.obfuscated.bq.EventTypeInfo;
import com.torronix.develocity.artifactcache.obfuscated.serialization.Codec;
import com.torronix.enterprise.version.buildagent.BuildToolType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class EventSerializers {

    /**
     * Collections.synchronizedMap makes computeIfAbsent run under its lock, so concurrent callers
     * create at most one registry per tool.
     */
    private final Map<BuildToolType, AbstractEventSerializerRegistry<?>> registries =
            Collections.synchronizedMap(new EnumMap<>(BuildToolType.class));

    public <T extends EventData> Codec<EventData> getSerializer(EventTypeInfo versionedEventType) {
        return registryFor(versionedEventType).getSerializer(versionedEventType);
    }

    private AbstractEventSerializerRegistry<?> registryFor(EventTypeInfo versionedEventType) {
        return registries.computeIfAbsent(versionedEventType.getBuildToolType(), EventSerializers::createRegistry);
    }

    private static AbstractEventSerializerRegistry<?> createRegistry(BuildToolType buildToolType) {
        try {
            @SuppressWarnings("unchecked")
            Class<AbstractEventSerializerRegistry<?>> regClass = (Class<AbstractEventSerializerRegistry<?>>)
                    Class.forName(EventSerializers.class.getPackage().getName()
                            + ".KryoEventDataSerializerRegistry" + buildToolType.getName());

            return regClass.getConstructor().newInstance();
        } catch (Exception e) {
            // Any reflection failure, such as a missing class or constructor, is rethrown
            // unchecked with the tool's display name.
            throw new IllegalStateException("Can't create event serializer registry for " + buildToolType.getDisplayName(), e);
        }
    }

}
