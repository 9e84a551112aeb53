/*
 * Static guards that throw when a value or condition fails a check and otherwise return the
 * checked value, so they can be used inline. Most take the message as a Callable, which
 * buildException renders only on failure, so building the message costs nothing on success. Null
 * checks throw NullPointerException, argument and range checks IllegalArgumentException, and
 * state, match and equality checks IllegalStateException. The collection and map helpers apply the
 * single-value checks to each element.
 */
package com.torronix.develocity.artifactcache.obfuscated.preconditions;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Provides utilities for performing various precondition checks.
 */
public final class Preconditions {

  /**
   * Ensures that the specified reference is {@code null}.
   *
   * @param reference the reference to check
   * @throws IllegalArgumentException if the reference is not {@code null}
   */
  public static void requireNull(@Nullable Object reference) {
    // The reference's own toString builds the message, and it runs only on failure.
    if (reference != null) {
      throw new IllegalArgumentException(reference + " is not null!");
    }
  }

  /**
   * Ensures that the specified reference is {@code null}.
   *
   * @param reference the reference to check
   * @param errorMessage provides the message for the exception
   * @throws IllegalArgumentException if the reference is not {@code null}
   */
  public static void requireNull(@Nullable Object reference, Callable<?> errorMessage) {
    if (reference != null) {
      throw buildException(errorMessage, IllegalArgumentException::new);
    }
  }

  /**
   * Ensures that the specified reference is not {@code null}.
   */
  public static <T> T requireNonNull(@Nullable T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  public static <T> T requireNonNull(@Nullable T reference, Callable<?> errorMessage) {
    if (reference == null) {
      throw buildException(errorMessage, NullPointerException::new);
    }
    return reference;
  }

  /**
   * The predicate receives the reference as is, including null, so it must handle null itself.
   */
  public static <@Nullable T> T requireMatch(T reference, Predicate<T> check, Callable<?> errorMessage) {
    if (!check.test(reference)) {
      throw buildException(errorMessage, IllegalStateException::new);
    }
    return reference;
  }

  public static void checkState(boolean expression, Callable<?> errorMessage) {
    if (!expression) {
      throw buildException(errorMessage, IllegalStateException::new);
    }
  }

  public static void requireEqual(@Nullable Object o1, @Nullable Object o2) {
    // Objects.equals treats two nulls as equal, so requireEqual(null, null) passes, while
    // requireEqual(1, 2) throws "1 != 2".
    if (!Objects.equals(o1, o2)) {
      throw new IllegalStateException(o1 + " != " + o2);
    }
  }

  public static void requireEqual(@Nullable Object o1, @Nullable Object o2, Callable<?> errorMessage) {
    if (!Objects.equals(o1, o2)) {
      // The combined text is built inside the supplier. If errorMessage throws, the fallback text
      // replaces the whole message, including the "o1 != o2" part.
      throw buildException(() -> o1 + " != " + o2 + " - " + errorMessage.call(), IllegalStateException::new);
    }
  }

  public static void checkArgument(boolean expression, Callable<?> errorMessage) {
    if (!expression) {
      throw buildException(errorMessage, IllegalArgumentException::new);
    }
  }

  public static int requireNonNegative(int value, String name) {
    if (value < 0) {
      throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
    }
    return value;
  }

  public static long requireNonNegative(long value, String name) {
    if (value < 0) {
      throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
    }
    return value;
  }

  /**
   * Zero fails here but passes requireNonNegative. For example, requirePositive(0, "size") throws
   * "size must be positive but was: 0".
   */
  public static int requirePositive(int value, String name) {
    if (value <= 0) {
      throw new IllegalArgumentException(name + " must be positive but was: " + value);
    }
    return value;
  }

  public static long requirePositive(long value, String name) {
    if (value <= 0) {
      throw new IllegalArgumentException(name + " must be positive but was: " + value);
    }
    return value;
  }

  public static String requireNonEmpty(@Nullable String value, String name) {
    if (value == null || value.isEmpty()) {
      throw new IllegalArgumentException("'" + name + "' cannot be empty");
    }
    return value;
  }

  @Nullable
  public static String requireNonEmptyIfPresent(@Nullable String value, String name) {
    // Null is returned unchanged; only a non-null empty string fails, unlike requireNonEmpty,
    // which rejects both.
    if (value != null && value.isEmpty()) {
      throw new IllegalArgumentException("'" + name + "' cannot be empty if not null");
    }
    return value;
  }

  public static <T extends Collection<?>> T requireNonEmpty(@Nullable T values, Callable<?> errorMessage) {
    if (values == null || values.isEmpty()) {
      throw buildException(errorMessage, IllegalArgumentException::new);
    }
    return values;
  }

  public static <T extends Collection<?>> T requireNonEmpty(@Nullable T values) {
    return requireNonEmpty(values, () -> "cannot be empty");
  }

  @Nullable
  public static <T> List<T> requireElementsNonNull(@Nullable List<@Nullable T> list) {
    // A null list passes and comes back as null. A null element throws a NullPointerException with
    // no message, and the scan stops at the first such element.
    if (list != null) {
      list.forEach(Preconditions::requireNonNull);
    }
    return list;
  }

  @Nullable
  public static <T> Set<T> requireElementsNonNull(@Nullable Set<@Nullable T> set) {
    if (set != null) {
      set.forEach(Preconditions::requireNonNull);
    }
    return set;
  }

  @Nullable
  public static List<String> requireNonEmptyElements(@Nullable List<@Nullable String> list, String name) {
    if (list != null) {
      list.forEach(s -> requireNonEmpty(s, name));
    }
    return list;
  }

  public static <T> List<T> requireNonNullCollection(@Nullable List<@Nullable T> list) {
    // Adds the outer check, so a null list and a null element both throw NullPointerException.
    return requireNonNull(requireElementsNonNull(list));
  }

  public static <T> Set<T> requireNonNullCollection(@Nullable Set<@Nullable T> set) {
    return requireNonNull(requireElementsNonNull(set));
  }

  public static <K, V> Map<K, V> requireNonNullMapEntries(@Nullable Map<@Nullable K, @Nullable V> map) {
    return requireNonNull(checkMapEntries(map));
  }

  @Nullable
  public static <K, V> Map<K, V> checkMapEntries(@Nullable Map<@Nullable K, @Nullable V> map) {
    if (map != null) {
      // Keys must be non-null. A value that is itself a Map is checked recursively instead, so
      // {a={b=null}} fails on the inner null.
      map.forEach((o, o1) -> {
        requireNonNull(o);
        if (o1 instanceof Map) {
          checkMapEntries((Map<?, ?>) o1);
        } else {
          requireNonNull(o1);
        }
      });
    }
    return map;
  }

  public static void requireAllEmpty(@Nullable List<Optional<?>> optionals, Callable<?> errorMessage) {
    // A null list passes silently. Every present optional is collected, so the message lists all
    // offenders, e.g. [Optional[x], Optional[y]].
    if (optionals != null) {
      ArrayList<Optional<?>> list = new ArrayList<>();
      optionals.forEach(optional -> {
        requireNonNull(optional);
        if (optional.isPresent()) {
          list.add(optional);
        }
      });
      checkArgument(
        list.isEmpty(),
        () -> errorMessage.call() + " - values must all be empty but found non-empty values: " + list
      );
    }
  }

  private static <T extends Throwable> T buildException(Callable<?> errorMessage, Function<String, T> exceptionConstructor) {
    String s = "Error message could not be rendered (see suppressed exception).";
    Optional<Exception> optional = Optional.empty();
    try {
      // If the supplier throws, the default text stays and the supplier's exception is attached as
      // suppressed. String.valueOf turns a null message into "null".
      s = String.valueOf(errorMessage.call());
    } catch (Exception e) {
      optional = Optional.of(e);
    }
    T e = exceptionConstructor.apply(s);
    optional.ifPresent(e::addSuppressed);
    return e;
  }

  public static <T> boolean hasSingleMatch(Predicate<T> check, List<T> list) {
    // The check passes only for exactly one match: zero or two matches both fail.
    return list.stream().filter(check).count() == 1;
  }

  public static <T> void requireSingleMatch(Predicate<T> check, List<T> list, Callable<?> errorMessage) {
    checkArgument(hasSingleMatch(check, list), errorMessage);
  }

  public static void requireScheme(URI uri) {
    checkState(uri.getScheme() != null, () -> "Missing scheme on endpoint URL: '" + uri + "'");
  }

  private Preconditions() {}

}
