/*
 * Normalizes the OS name to "windows", "osx" or "linux" where it recognizes one, and otherwise
 * keeps the lowercased value. The architecture is just lowercased. Either one becomes "unknown"
 * when neither the given properties nor the system properties have a value.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.Locale;
import java.util.Properties;

/**
 * OS info detected from the given properties,
 * falling back to real system properties per key if absent or blank.
 */
record OsInfo(String osName, String osArch) {

  static OsInfo of(Properties properties) {
    return new OsInfo(detectOsName(properties), detectOsArch(properties));
  }

  private static final String WINDOWS = "windows";

  private static final String UNKNOWN = "unknown";


  boolean isWindows() {
    return WINDOWS.equals(osName());
  }

  /**
   * Windows is checked first. For example, "Windows 11" gives "windows", "Mac OS X" gives "osx",
   * and "FreeBSD" falls through as "freebsd".
   */
  private static String detectOsName(Properties properties) {
    String name = readProperty(properties, "os.name");
    if (name == null) {
      return UNKNOWN;
    }
    String normalized = name.toLowerCase(Locale.ROOT);
    if (normalized.contains(WINDOWS)) {
      return WINDOWS;
    }
    if (normalized.contains("mac os x") || normalized.contains("darwin")
        || normalized.contains("osx")) {
      return "osx";
    }
    if (normalized.contains("linux")) {
      return "linux";
    }
    return normalized;
  }

  private static String detectOsArch(Properties properties) {
    String arch = readProperty(properties, "os.arch");
    if (arch == null) {
      return UNKNOWN;
    }
    return arch.toLowerCase(Locale.ROOT);
  }

  @Nullable
  private static String readProperty(Properties properties, String key) {
    String value = properties.getProperty(key);
    if (value != null && !value.isBlank()) {
      return value;
    }
    // A blank or missing key falls back to the JVM property, which may also be null; the detect
    // methods then return UNKNOWN.
    return System.getProperty(key);
  }
}
