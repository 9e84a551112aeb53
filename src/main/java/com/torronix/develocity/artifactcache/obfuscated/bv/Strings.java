/*
 * Stateless static helpers: collection mapping and null/empty conversions, joining strings with an
 * optional per-item prefix and a separator, stream copying, reading and closing, File
 * construction, content-based equality and hashing of byte-array lists, exception rethrowing and
 * build-tool plugin naming. The only shared state is the two constants, and the public join
 * overloads all funnel into one private join.
 */
package com.torronix.develocity.artifactcache.obfuscated.bv;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions;
import com.torronix.enterprise.version.buildagent.BuildToolType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.Function;

public final class Strings {
    public static final String LINE_SEPARATOR = System.lineSeparator();
    public static final String ROOT_PATH = ":";

    private Strings() {
    }

    /**
     * An empty input yields the immutable shared empty list, while any other input yields a new
     * modifiable ArrayList in the collection's iteration order, so callers must not assume they
     * can add to the result.
     */
    public static <I, O> List<O> map(Collection<? extends I> inputs, Function<? super I, ? extends O> fn) {
        if (inputs.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<O> result = new ArrayList<>(inputs.size());
        inputs.forEach(input -> result.add(fn.apply(input)));
        return result;
    }

    public static boolean isEmpty(@Nullable String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isEmpty(@Nullable CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * The varargs and collection forms use no prefix and the platform line separator between
     * items.
     */
    public static String join(String... strings) {
        return Strings.join(Arrays.asList(strings));
    }

    public static String join(Collection<String> strings) {
        return Strings.join(strings, (String) null);
    }

    public static String join(Collection<String> strings, @Nullable String linePrefix) {
        return Strings.join(strings, linePrefix, LINE_SEPARATOR);
    }

    public static String joinWithSeparator(Collection<String> strings, String separator) {
        return Strings.join(strings, null, separator);
    }

    /**
     * The prefix goes before every item and the separator only between items; e.g. ["a","b","c"]
     * with prefix "> " and separator "," gives "> a,> b,> c". One item gives prefix plus item, and
     * an empty collection gives "" even when a prefix is set.
     */
    private static String join(Collection<String> strings, @Nullable String linePrefix, String separator) {
        if (strings.isEmpty()) {
            return "";
        } else if (strings.size() == 1) {
            String string = strings.iterator().next();
            return ((linePrefix != null) ? linePrefix : "") + string;
        }
        StringBuilder buffer = new StringBuilder();
        int lineNumber = 0;
        for (String string : strings) {
            if (linePrefix != null) {
                buffer.append(linePrefix);
            }
            buffer.append(string);
            lineNumber++;
            // Comparing the running count with the size leaves no separator after the last item.
            if (lineNumber < strings.size()) {
                buffer.append(separator);
            }
        }
        return buffer.toString();
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; neither stream is flushed or closed here,
     * so the caller still owns both.
     */
    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[4096];
        int length = inputStream.read(buffer);
        while (length != -1) {
            outputStream.write(buffer, 0, length);
            length = inputStream.read(buffer);
        }
    }

    /**
     * Any Exception from close is discarded, while Errors still propagate; null is ignored.
     */
    public static void closeQuietly(@Nullable AutoCloseable closeable) {
        if (closeable != null) {
            try {
                //noinspection resource
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Both streams are closed in every case, including when the copy throws, and exceptions raised
     * while closing are discarded.
     */
    public static void writeToFile(InputStream is, File file) throws IOException {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            Strings.copy(is, bos);
        } finally {
            Strings.closeQuietly(is);
            Strings.closeQuietly(bos);
        }
    }

    /**
     * These null/empty conversions return the given instance itself when they do not substitute,
     * so changes through the result reach the caller's collection.
     */
    public static <T> List<T> emptyIfNull(@Nullable List<T> in) {
        return in == null ? Collections.emptyList() : in;
    }

    @Nullable
    public static <T> List<T> nullIfEmpty(List<T> in) {
        return in.isEmpty() ? null : in;
    }

    @Nullable
    public static <K, V> Map<K, V> nullIfEmpty(Map<K, V> map) {
        return map.isEmpty() ? null : map;
    }

    public static <K, V> Map<K, V> emptyIfNull(@Nullable Map<K, V> in) {
        return in == null ? Collections.emptyMap() : in;
    }

    /**
     * A non-empty map yields a new modifiable list in the map's iteration order; null or empty
     * yields the immutable empty list.
     */
    public static <K> List<K> keyList(@Nullable Map<K, ?> in) {
        return in == null || in.isEmpty() ? Collections.emptyList() : new ArrayList<>(in.keySet());
    }

    public static <V> List<V> valueList(@Nullable Map<?, V> in) {
        return in == null || in.isEmpty() ? Collections.emptyList() : new ArrayList<>(in.values());
    }

    public static <T> boolean isNullOrEmpty(@Nullable List<T> strings) {
        return strings == null || strings.isEmpty();
    }

    /**
     * Capacity leaves about ten percent headroom plus five slots, e.g. 12 elements give 5 + 12 +
     * 12 / 10 = 18.
     */
    public static <E> ArrayList<E> newArrayList(E... elements) {
        Preconditions.requireNonNull(elements);
        int capacity = Strings.computeInitialCapacity(elements.length);
        ArrayList<E> list = new ArrayList<>(capacity);
        Collections.addAll(list, elements);
        return list;
    }

    /**
     * A non-null list is mutated in place, so it must be modifiable; callers need the return value
     * because a new list replaces null.
     */
    public static <T> List<T> addToList(@Nullable List<T> list, T element) {
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(element);
        return list;
    }

    private static int computeInitialCapacity(int arraySize) {
        Preconditions.requireNonNegative(arraySize, "arraySize");

        // The sum is done in long so a length near Integer.MAX_VALUE cannot wrap negative; it
        // clamps to Integer.MAX_VALUE instead.
        return Strings.toIntSaturated(5L + arraySize + (arraySize / 10));
    }

    private static int toIntSaturated(long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }

    public static boolean isRootPath(String buildPath) {
        return buildPath.equals(Strings.ROOT_PATH);
    }

    /**
     * Lists match when they have the same size and each position holds arrays with equal contents;
     * Arrays.equals treats two null arrays at a position as equal.
     */
    public static boolean equalsByteArrays(@Nullable List<byte[]> lefts, @Nullable List<byte[]> rights) {
        if (lefts == rights) {
            return true;
        }
        if (lefts == null || rights == null) {
            return false;
        }
        if (lefts.size() != rights.size()) {
            return false;
        }
        for (int index = 0; index < lefts.size(); index++) {
            if (!Arrays.equals(lefts.get(index), rights.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the List.hashCode formula with content hashes of the arrays, so it agrees with
     * equalsByteArrays; an empty list hashes to 1, and a single array with content hash h gives 31
     * + h. The list itself must not be null.
     */
    public static int hashByteArrays(List<byte[]> value) {
        int hash = 1;
        for (byte[] byteArray : value) {
            hash = 31 * hash + (byteArray == null ? 0 : Arrays.hashCode(byteArray));
        }
        return hash;
    }

    /**
     * Errors are thrown from here, RuntimeExceptions come back unchanged and checked throwables
     * come back wrapped, so a caller can write throw with the result in every case that returns.
     */
    public static RuntimeException propagate(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        } else if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        return new RuntimeException(throwable);
    }

    public static <T> Map<T, Integer> firstIndexMap(List<T> list) {
        if (list.isEmpty()) {
            return Collections.emptyMap();
        }
        ListIterator<T> iterator = list.listIterator();
        Map<T, Integer> map = new HashMap<>(list.size());
        while (iterator.hasNext()) {
            // putIfAbsent keeps the first position of a duplicate, and previousIndex after next is
            // the index just returned; e.g. [a, b, a] gives {a=0, b=1}.
            map.putIfAbsent(iterator.next(), iterator.previousIndex());
        }
        return map;
    }

    @SuppressFBWarnings("PATH_TRAVERSAL_IN")
    public static File toFile(URI uri) {
        return new File(uri);
    }

    @SuppressFBWarnings("PATH_TRAVERSAL_IN")
    public static File toFile(String path) {
        return new File(path);
    }

    @SuppressFBWarnings("PATH_TRAVERSAL_IN")
    public static File newFile(String parent, String child) {
        return new File(parent, child);
    }

    @SuppressFBWarnings("PATH_TRAVERSAL_IN")
    public static File newFile(File parent, String child) {
        return new File(parent, child);
    }

    /**
     * Decodes as UTF-8 in 8192-char chunks and closes the stream through try-with-resources;
     * malformed bytes become replacement characters, and IOException is rethrown unchecked.
     */
    public static String readAsString(InputStream inputStream) {
        try (Reader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            final StringBuilder builder = new StringBuilder();
            final char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Builds the id from the tool's short name plus a suffix that depends on the tool; any tool
     * without a case here gets "".
     */
    public static String toPluginId(BuildToolType buildToolType) {
        String suffix = buildToolType.shortName();
        switch (buildToolType) {
            case MAVEN:
                return suffix + "-extension";
            case SBT:
            case GRADLE:
                return suffix + "-plugin";
            default:
                return "";
        }
    }
}
