/*
 * Serializes an object graph to a Jackson JsonGenerator without using Jackson's own bean mapping.
 * write dispatches on runtime type and recurses into lists, other collections, maps, and the
 * public fields of any other class. For reflectively written classes, buildClassInfo computes the
 * type property and the sorted field list once, and classInfoCache serves them on later calls.
 * writeFields feeds every field value back into write, so nested values follow the same dispatch
 * and omission rules.
 */
package com.torronix.develocity.artifactcache.obfuscated.bp;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

/**
 * Writes objects with a fixed set of built-in types and a reflective field walk for everything
 * else. The class cache is an unsynchronized IdentityHashMap, so an instance must not be used from
 * several threads at once.
 */
public final class ReflectiveJsonWriter {

    /**
     * Per-class cache entry. typeProperty is null when no JsonTypeInfo is found; fields are public
     * instance fields in name order.
     */
    private static final class ClassInfo {
        private final String typeProperty;
        private final Field[] fields;

        private ClassInfo(String typeProperty, Field[] fields) {
            this.typeProperty = typeProperty;
            this.fields = fields;
        }
    }

    /**
     * Keyed by Class identity. It grows with each distinct class written reflectively, and nothing
     * in this class removes entries.
     */
    private final Map<Class<?>, ClassInfo> classInfoCache = new IdentityHashMap<>();
    private static final Comparator<Field> FIELD_NAME_COMPARATOR = Comparator.comparing(Field::getName);
    private final boolean omitNulls;
    private final boolean omitFalsePrimitives;

    /**
     * The only constructor sets both omission flags to true, so instances of this class always
     * drop null fields and false primitive booleans.
     */
    public ReflectiveJsonWriter() {
        this.omitNulls = true;
        this.omitFalsePrimitives = true;
    }

    public void write(Object object, JsonGenerator jsonGenerator) throws IOException {
        if (object == null) {
            jsonGenerator.writeNull();
            return;
        }

        // Only classes that went through the reflective branch are cached, so this hit skips all
        // the type checks below.
        ClassInfo classInfo = classInfoCache.get(object.getClass());
        if (classInfo != null) {
            writeFields(object, classInfo, jsonGenerator);
            return;
        }

        // The checks run in order and the first match wins. A List that is also RandomAccess is
        // indexed directly, any other Collection is iterated, and only a value matching none of
        // the checks falls through to reflection.
        if (object instanceof String) {
            jsonGenerator.writeString((String) object);
        } else if (object instanceof Enum<?>) {
            jsonGenerator.writeString(((Enum<?>) object).name());
        } else if (object instanceof Long) {
            jsonGenerator.writeNumber((Long) object);
        } else if (object instanceof Integer) {
            jsonGenerator.writeNumber((Integer) object);
        } else if (object instanceof Boolean) {
            jsonGenerator.writeBoolean((Boolean) object);
        } else if (object instanceof List && object instanceof RandomAccess) {
            writeList((List<?>) object, jsonGenerator);
        } else if (object instanceof Collection) {
            writeCollection((Collection<?>) object, jsonGenerator);
        } else if (object instanceof Map) {
            writeMap((Map<?, ?>) object, jsonGenerator);
        } else if (object instanceof byte[]) {
            // Jackson writes byte arrays as base64 text.
            jsonGenerator.writeBinary((byte[]) object);
        } else {
            // Any type not matched above, including other number types, is written as an object of
            // its public fields.
            ClassInfo info = buildClassInfo(object);
            // The entry is stored only after buildClassInfo returns. A class that buildClassInfo
            // rejects is never cached, so it is checked and rejected again on every write.
            classInfoCache.put(object.getClass(), info);
            writeFields(object, info, jsonGenerator);
        }
    }

    private static ClassInfo buildClassInfo(Object obj) {
        String typeProperty = null;
        JsonTypeInfo jsonTypeInfo = findTypeInfo(obj.getClass());
        if (jsonTypeInfo != null) {
            JsonTypeInfo.Id idStrategy = jsonTypeInfo.use();
            // Only Id.NAME is supported because the type property is always written as the simple
            // class name.
            if (!idStrategy.equals(JsonTypeInfo.Id.NAME)) {
                throw new IllegalStateException("JsonTypeInfo id strategy must be NAME, found: " + idStrategy);
            }

            typeProperty = jsonTypeInfo.property();
        }

        // getFields returns public fields, including inherited and static ones; static fields are
        // left out. Their order is unspecified, so they are sorted by name below to give stable
        // output.
        Field[] declaredFields = obj.getClass().getFields();
        List<Field> fields = new ArrayList<>(declaredFields.length);
        for (Field field : declaredFields) {
            if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        Collections.sort(fields, FIELD_NAME_COMPARATOR);
        return new ClassInfo(typeProperty, fields.toArray(new Field[0]));
    }

    /**
     * Lookup order is the class itself, then its directly implemented interfaces, then its
     * superclass chain up to Object. Two annotated interfaces at the same level are rejected.
     */
    private static JsonTypeInfo findTypeInfo(Class<?> aClass) {
        JsonTypeInfo typeInfo = aClass.getAnnotation(JsonTypeInfo.class);

        if (typeInfo == null) {
            // Only directly implemented interfaces are scanned. Interfaces extended by those
            // interfaces are not searched.
            for (Class<?> anInterface : aClass.getInterfaces()) {
                if (anInterface.isAnnotationPresent(JsonTypeInfo.class)) {
                    if (typeInfo != null) {
                        throw new IllegalStateException("JsonTypeInfo is declared in more than one implemented interface for class " + aClass.getSimpleName());
                    }
                    typeInfo = anInterface.getAnnotation(JsonTypeInfo.class);
                }
            }
        }

        if (typeInfo == null) {
            // For an object's class the superclass chain always ends at Object, so getSuperclass
            // is not null here. A class that extends Object directly ends the search with null.
            Class<?> superClass = aClass.getSuperclass();
            return superClass.equals(Object.class)
                ? null
                : findTypeInfo(superClass);
        }

        return typeInfo;
    }

    private void writeFields(Object object, ClassInfo classInfo, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStartObject();
        if (classInfo.typeProperty != null) {
            // The type property is written before any field, for example "type":"Foo" for class
            // Foo with property "type".
            jsonGenerator.writeStringField(classInfo.typeProperty, object.getClass().getSimpleName());
        }

        for (Field field : classInfo.fields) {
            try {
                // IllegalAccessException is wrapped in a RuntimeException, which keeps IOException
                // as the only checked exception of this method.
                Object fieldValue = field.get(object);
                // When omitNulls is set, null-valued fields are left out entirely.
                if (omitNulls && fieldValue == null) {
                    continue;
                }
                // Only false values of primitive fields are dropped. A Boolean wrapper holding
                // false is still written.
                if (omitFalsePrimitives && isFalsePrimitive(field, fieldValue)) {
                    continue;
                }
                jsonGenerator.writeFieldName(field.getName());
                write(fieldValue, jsonGenerator);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        jsonGenerator.writeEndObject();
    }

    private static boolean isFalsePrimitive(Field field, Object fieldValue) throws IllegalAccessException {
        // A primitive boolean field's value arrives boxed, so it can equal Boolean.FALSE. A
        // primitive int field holding 0 is not dropped, because it never equals Boolean.FALSE.
        return field.getType().isPrimitive()
                && Boolean.FALSE.equals(fieldValue);
    }

    private void writeCollection(Collection<?> collection, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStartArray();
        for (Object el : collection) {
            write(el, jsonGenerator);
        }
        jsonGenerator.writeEndArray();
    }

    private void writeList(List<?> list, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStartArray();
        for (int i = 0, n = list.size(); i < n; i++) {
            write(list.get(i), jsonGenerator);
        }
        jsonGenerator.writeEndArray();
    }

    private void writeMap(Map<?, ?> map, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStartObject();
        // Entries follow the map's own iteration order. A HashMap therefore gives no stable key
        // order, unlike the fields of a reflected class, which are sorted.
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are written with toString, so keys must be non-null.
            jsonGenerator.writeFieldName(entry.getKey().toString());
            write(entry.getValue(), jsonGenerator);
        }
        jsonGenerator.writeEndObject();
    }

}
