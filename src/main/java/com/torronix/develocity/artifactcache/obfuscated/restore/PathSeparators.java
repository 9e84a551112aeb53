/*
 * Converts path strings to forward slashes on Windows, which is detected once from File.separator,
 * and returns them unchanged on other platforms.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;

public class PathSeparators {

  private static final boolean isWindows = "\\".equals(File.separator);

  private PathSeparators() {
  }

  public static String toUnixSeparators(String path) {
    if (isWindows) {
      return FilenameUtils.separatorsToUnix(path);
    } else {
      return path;
    }
  }

  public static String toUnixSeparators(Path path) {
    return toUnixSeparators(path.toString());
  }
}
