/*
 * Holds string key/value pairs in a map kept in insertion order or in a comparator's order, and
 * reuses java.util.Properties for loading, storing and listing by wrapping that map in a
 * Properties subclass that reads and writes it directly. When the date flag is set, the two text
 * store methods pass output through a writer that holds back each comment line and drops the last
 * one, which is the date stamp Properties writes. Builder picks the map type and the flag, copyOf
 * reproduces both, and custom serialization writes the map and then the flag.
 */
package com.torronix.develocity.artifactcache.obfuscated.access;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Stream;

/**
 * Simple {@link Properties} like class backed by a string map, optionally omitting the date comment when storing.
 */
public final class AccessKeyProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Either a LinkedHashMap in insertion order or a TreeMap using the builder's comparator; that
     * order drives iteration, store output, equals and hashCode. It is transient because
     * writeObject writes it explicitly.
     */
    private transient Map<String, String> properties;
    private transient boolean suppressDate;

    public AccessKeyProperties() {
        this(new LinkedHashMap<>(), false);
    }

    private AccessKeyProperties(Map<String, String> properties, boolean suppressDate) {
        this.properties = properties;
        this.suppressDate = suppressDate;
    }

    public String get(String key) {
        return properties.get(key);
    }

    /**
     * A key mapped to null also yields defaultValue, because a missing key and a null value look
     * the same here.
     */
    public String getOrDefault(String key, String defaultValue) {
        String value = properties.get(key);
        return value != null ? value : defaultValue;
    }

    public String put(String key, String value) {
        return properties.put(key, value);
    }

    public String remove(String key) {
        return properties.remove(key);
    }

    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    public int size() {
        return properties.size();
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    public Enumeration<String> keys() {
        return new Vector<>(properties.keySet()).elements();
    }

    public Set<String> keySet() {
        // Returns a new set in map order, so adding or removing elements in it leaves this object
        // unchanged.
        return new LinkedHashSet<>(properties.keySet());
    }

    public Set<Map.Entry<String, String>> entrySet() {
        return new LinkedHashSet<>(properties.entrySet());
    }

    public Stream<Map.Entry<String, String>> entryStream() {
        return entrySet().stream();
    }

    /**
     * Loaded pairs land in this object's map through the adapter's put, adding to existing keys or
     * overwriting them; nothing is cleared first.
     */
    public void load(InputStream inStream) throws IOException {
        new PropertiesAdapter(properties).load(inStream);
    }

    public void loadFromReader(Reader reader) throws IOException {
        new PropertiesAdapter(properties).load(reader);
    }

    public void loadFromXml(InputStream in) throws IOException, InvalidPropertiesFormatException {
        new PropertiesAdapter(properties).loadFromXML(in);
    }

    public void store(OutputStream out, String comments) throws IOException {
        PropertiesAdapter adapter = new PropertiesAdapter(properties);
        if (suppressDate) {
            // Stored to bytes first, so characters outside Latin-1 are written as unicode escapes
            // as on the plain path; the lines then go through the writer that drops the date line.
            ByteArrayOutputStream escaped = new ByteArrayOutputStream();
            adapter.store(escaped, comments);
            Writer writer = new DateSuppressingWriter(new OutputStreamWriter(out, "8859_1"));
            // Each line and its separator are written as separate calls; the separator call is
            // what the suppressing writer uses to end a comment line.
            for (String line : escaped.toString("8859_1").lines().toList()) {
                writer.write(line);
                writer.write(System.lineSeparator());
            }
            // Flushing pushes the buffered lines through to out, while out itself is left open.
            writer.flush();
        } else {
            adapter.store(out, comments);
        }
    }

    public void storeToWriter(Writer writer, String comments) throws IOException {
        PropertiesAdapter adapter = new PropertiesAdapter(properties);
        if (suppressDate) {
            adapter.store(new DateSuppressingWriter(writer), comments);
        } else {
            adapter.store(writer, comments);
        }
    }

    public void storeToXml(OutputStream os, String comment) throws IOException {
        new PropertiesAdapter(properties).storeToXML(os, comment);
    }

    public void storeToXmlWithEncoding(OutputStream os, String comment, String encoding) throws IOException {
        new PropertiesAdapter(properties).storeToXML(os, comment, encoding);
    }

    public void list(PrintStream out) {
        new PropertiesAdapter(properties).list(out);
    }

    public void listToWriter(PrintWriter out) {
        new PropertiesAdapter(properties).list(out);
    }

    /**
     * The copy is a plain Properties, so neither the map's order nor suppressDate carries over.
     */
    public Properties toProperties() {
        Properties properties = new Properties();
        for (Map.Entry<String, String> entry : entrySet()) {
            properties.put(entry.getKey(), entry.getValue());
        }
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccessKeyProperties that = (AccessKeyProperties) o;
        // Entries are compared position by position, so two LinkedHashMap-backed instances holding
        // the same pairs inserted in different orders are unequal. Neither suppressDate nor the
        // comparator takes part.
        return Arrays.equals(properties.entrySet().toArray(), that.properties.entrySet().toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(properties.entrySet().toArray());
    }

    /**
     * The map goes first and the flag second; readObject must read them back in that same order.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        s.writeObject(properties);
        s.writeBoolean(suppressDate);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        properties = (Map) s.readObject();
        suppressDate = s.readBoolean();
    }

    @SuppressWarnings("unused")
    private void readObjectNoData() throws InvalidObjectException {
        // Rejects a stream that carries no data for this class, which would otherwise leave
        // properties null.
        throw new InvalidObjectException("Stream data required");
    }

    @Override
    public String toString() {
        return properties.toString();
    }

    /**
     * A TreeMap with natural ordering has a null comparator, so its copy is LinkedHashMap-backed.
     * For keys b and a the copy starts in order a, b because entries are copied in sorted order,
     * but a later put of 0 gives a, b, 0 instead of sorting.
     */
    public static AccessKeyProperties copyOf(AccessKeyProperties properties) {
        Builder builder = new Builder();

        builder.suppressDate(properties.suppressDate);

        if (properties.properties instanceof TreeMap) {
            TreeMap<String, String> treeMap = (TreeMap<String, String>) properties.properties;
            builder.comparator(treeMap.comparator());
        }

        AccessKeyProperties copy = builder.build();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            copy.put(entry.getKey(), entry.getValue());
        }

        return copy;
    }

    public static final class Builder {

        private Comparator<? super String> comparator;
        private boolean suppressDate;

        public Builder comparator(Comparator<? super String> comparator) {
            this.comparator = comparator;
            return this;
        }

        public Builder suppressDate(boolean suppressDate) {
            this.suppressDate = suppressDate;
            return this;
        }

        public AccessKeyProperties build() {
            // A non-null comparator gives sorted keys and null gives insertion order, so calling
            // comparator(null) switches back to insertion order.
            Map<String, String> properties = comparator != null
                ? new TreeMap<>(comparator)
                : new LinkedHashMap<>();

            return new AccessKeyProperties(properties, suppressDate);
        }
    }

    /**
     * Overrides the Properties lookup, insertion and iteration methods so they act on
     * targetProperties. A fresh adapter is made for each call, and its only state is that map
     * reference.
     */
    private static final class PropertiesAdapter extends Properties {

        private final Map<String, String> targetProperties;

        private PropertiesAdapter(Map<String, String> targetProperties) {
            this.targetProperties = targetProperties;
        }

        @Override
        public Object get(Object key) {
            return targetProperties.get(key);
        }

        @Override
        public Object put(Object key, Object value) {
            return targetProperties.put((String) key, (String) value);
        }

        @Override
        public String getProperty(String key) {
            return targetProperties.get(key);
        }

        @Override
        public Enumeration<Object> keys() {
            return new Vector<>((Set) targetProperties.keySet()).elements();
        }

        @Override
        public Set<Object> keySet() {
            return new LinkedHashSet<>((Set) targetProperties.keySet());
        }

        @Override
        public Set<Map.Entry<Object, Object>> entrySet() {
            return (Set) targetProperties.entrySet();
        }
    }

    /**
     * Holds back each completed comment line until another comment line completes, then writes the
     * held one; once a non-comment write arrives, the held line is never written. With comments
     * "a", "#a" is held, the date line completes and releases "#a", and the date line itself is
     * dropped. With null comments only the date line exists, so no header is written.
     */
    private static final class DateSuppressingWriter extends BufferedWriter {

        private StringBuilder headerBuilder;
        private String header;

        private DateSuppressingWriter(Writer out) {
            super(out);
        }

        @Override
        public void write(String str) throws IOException {
            if (this.headerBuilder != null) {
                this.headerBuilder.append(str);
                if (str.endsWith(System.lineSeparator())) {
                    if (this.header != null) {
                        super.write(this.header);
                    }

                    this.header = this.headerBuilder.toString();
                    this.headerBuilder = null;
                }

            } else if(str.startsWith("#")) {
                // A string starting with # begins a comment line. Only write(String) is
                // overridden, so text sent through other write overloads bypasses this filtering.
                this.headerBuilder = new StringBuilder(str);

            } else {
                super.write(str);
            }
        }
    }
}
