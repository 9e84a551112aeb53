/*
 * Holds one Jackson ObjectMapper, built during class initialization and returned by every
 * getMapper call, so a configuration change made through it affects all callers. It uses
 * milliseconds rather than nanoseconds for numeric date timestamps in both directions, ignores
 * unknown JSON properties, and omits null-valued properties. It registers a project module plus
 * the java.time and JDK 8 modules so time and Optional types serialize.
 */
package com.torronix.develocity.artifactcache.obfuscated.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.torronix.obfuscation.jackson.ObfuscationSafetyVerificationModule;

public class ObjectMappers {

    private static final ObjectMapper MAPPER = createMapper();

    private ObjectMappers() {
        throw new UnsupportedOperationException("Do not instantiate");
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    private static ObjectMapper createMapper() {
        return configure(new ObjectMapper());
    }

    private static ObjectMapper configure(ObjectMapper mapper) {
        return mapper
            .disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
            .disable(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
            .registerModule(new ObfuscationSafetyVerificationModule())
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module());
    }

}
