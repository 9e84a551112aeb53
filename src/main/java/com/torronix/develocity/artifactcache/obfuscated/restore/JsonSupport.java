/*
 * Provides one shared Jackson ObjectMapper, built once when the class loads, plus helpers that
 * write any value to JSON and read JSON strings or files into a given class. The mapper adds JDK 8
 * and java.time support and a module whose key serializer and key deserializer turn ElementType
 * map keys into their label() strings and back. On write, nulls are left out, map entries are
 * sorted by key and dates are written as text. On read, unknown properties are ignored.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.torronix.obfuscation.jackson.ObfuscationSafetyVerificationModule;
import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ManifestImageType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.SpecificElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.UnknownElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.GradleContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.NpmContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.PipContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.ProjectContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.SonarContentType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonSupport {

  private JsonSupport() {}

  /**
   * Built during class initialization, so an exception from createMapper leaves JsonSupport
   * failing to initialize and none of its helpers usable.
   */
  private static final ObjectMapper mapper = createMapper();

  public static ObjectMapper getMapper() {
    return mapper;
  }

  /**
   * None of these helpers declares a checked exception; Jackson's IOExceptions go through
   * Exceptions.callUnchecked instead.
   */
  public static String toJson(Object value) {
    return Exceptions.callUnchecked(() -> getMapper().writeValueAsString(value));
  }

  public static <T> T fromJson(String content, Class<T> valueType) {
    return Exceptions.callUnchecked(() -> getMapper().readValue(content, valueType));
  }

  public static <T> T fromJsonFile(Path file, Class<T> valueType) {
    return Exceptions.callUnchecked(() -> getMapper().readValue(file.toFile(), valueType));
  }

  private static ObjectMapper createMapper() {
    ElementTypeKeySerializer elementTypeKeySerializer = new ElementTypeKeySerializer();
    // The key serializer is registered for ElementType and for each listed type class, so maps
    // keyed by any of them write labels. Key deserializers are registered only for
    // ContentElementType and SpecificElementType, so maps declared with those key types read
    // labels back.
    SimpleModule module =
        new SimpleModule()
            .addKeySerializer(ElementType.class, elementTypeKeySerializer)
            .addKeySerializer(GradleContentType.class, elementTypeKeySerializer)
            .addKeySerializer(MavenContentType.class, elementTypeKeySerializer)
            .addKeySerializer(NpmContentType.class, elementTypeKeySerializer)
            .addKeySerializer(PipContentType.class, elementTypeKeySerializer)
            .addKeySerializer(SonarContentType.class, elementTypeKeySerializer)
            .addKeySerializer(UnknownElementType.class, elementTypeKeySerializer)
            .addKeySerializer(ManifestImageType.class, elementTypeKeySerializer)
            .addKeySerializer(ProjectContentType.class, elementTypeKeySerializer)
            .addKeyDeserializer(ContentElementType.class, new ElementTypeKeyDeserializer())
            .addKeyDeserializer(SpecificElementType.class, new ElementTypeKeyDeserializer());
    // ORDER_MAP_ENTRIES_BY_KEYS makes the same map serialize in the same key order every time.
    // NON_NULL drops null properties, dates are written as text rather than numbers, and with
    // FAIL_ON_UNKNOWN_PROPERTIES off, JSON carrying fields a class lacks still reads.
    return new ObjectMapper()
        .registerModule(new Jdk8Module())
        .registerModule(new JavaTimeModule())
        .registerModule(module)
        .registerModule(new ObfuscationSafetyVerificationModule())
        .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
  }

  /**
   * Jackson serializer for ElementType keys in maps. Writes each key as the element type's content
   * name.
   */
  private static final class ElementTypeKeySerializer extends JsonSerializer {
    /**
     * Writes the label as a field name, because a key serializer must emit the name part of an
     * entry rather than a value.
     */
    public void writeKey(ElementType value, JsonGenerator g, SerializerProvider provider) {
      Exceptions.runUnchecked(() -> g.writeFieldName(value.label()));
    }

    @Override
    public void serialize(Object value, JsonGenerator g, SerializerProvider provider)
        throws IOException {
      // The raw JsonSerializer receives Object; the cast holds because this serializer is
      // registered only for ElementType classes.
      writeKey((ElementType) value, g, provider);
    }
  }

  /**
   * Jackson deserializer for ElementType keys in maps. Looks element types up by their content name
   * and returns UnknownElementType for unknown content names.
   */
  private static final class ElementTypeKeyDeserializer extends KeyDeserializer {
    /**
     * Built once, when this class is first initialized, which happens while createMapper
     * constructs the first instance.
     */
    private static final Map<String, ElementType> typesByName = buildTypesByName();

    @Override
    public Object deserializeKey(String key, DeserializationContext ctxt) {
      // A label not in the table becomes the UnknownElementType singleton instead of failing, so
      // maps with unfamiliar type labels still read.
      return findType(key).orElseGet(UnknownElementType::getInstance);
    }

    private static java.util.Optional<ElementType> findType(String key) {
      return java.util.Optional.ofNullable(typesByName.get(key));
    }

    private static Map<String, ElementType> buildTypesByName() {
      Map<String, ElementType> map = new LinkedHashMap<>();

      register(map, GradleContentType.values());
      register(map, MavenContentType.values());
      register(map, NpmContentType.values());
      register(map, PipContentType.values());
      register(map, SonarContentType.values());
      register(map, ProjectContentType.values());
      // UnknownElementType and ManifestImageType are single instances, registered by label in the
      // same way as the enum values.
      register(map, UnknownElementType.getInstance(), ManifestImageType.getInstance());

      // Map.copyOf gives an unmodifiable map for lookups; the LinkedHashMap order only decides
      // which type is reported as existing in a conflict.
      return Map.copyOf(map);
    }

    private static void register(Map<String, ElementType> byContentName, ElementType... types) {
      for (ElementType type : types) {
        String contentName = type.label();
        // putIfAbsent returns the type already stored under a repeated label, so two types sharing
        // a label throw IllegalStateException, which fails initialization of this class and,
        // through createMapper, of JsonSupport.
        ElementType existing = byContentName.putIfAbsent(contentName, type);
        if (existing != null) {
          throw new IllegalStateException(
              "Conflicting contentName mapping for '" + contentName + "': " + existing + " vs " + type);
        }
      }
    }
  }
}
