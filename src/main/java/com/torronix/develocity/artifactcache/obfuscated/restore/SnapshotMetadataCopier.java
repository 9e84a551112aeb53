package com.torronix.develocity.artifactcache.obfuscated.restore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.torronix.develocity.artifactcache.obfuscated.events.MavenSnapshotRestorePostProcessEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post-restore processor for Maven SNAPSHOT element directories.
 *
 * <p>For each restored element directory whose name ends with {@code -SNAPSHOT}, this copier copies the
 * files named with a timestamped version ({@code YYYYMMDD.HHmmss-buildNumber}) to the matching
 * {@code -SNAPSHOT} file name, unless such a file already exists.
 */
public class SnapshotMetadataCopier implements PathCallback {
  private static final Logger LOG = LoggerFactory.getLogger(SnapshotMetadataCopier.class);

  private static final String SNAPSHOT_SUFFIX = "-SNAPSHOT";

  // Matches Maven's timestamp part: YYYYMMDD.HHmmss-buildNumber
  private static final Pattern SNAPSHOT_TIMESTAMP_PATTERN =
      Pattern.compile("\\d{8}\\.\\d{6}-\\d+");

  @Override
  public void accept(Path restoredElementDir) {
    String elementDirName = restoredElementDir.getFileName().toString();
    if (!elementDirName.endsWith(SNAPSHOT_SUFFIX)) {
      return;
    }

    MavenSnapshotRestorePostProcessEvent event = new MavenSnapshotRestorePostProcessEvent();
    event.begin();
    int filesCopied = 0; // only actual copies

    // name of the parent directory
    String folderName = restoredElementDir.getParent().getFileName().toString();
    // element directory name without the -SNAPSHOT suffix
    String baseDirName = elementDirName.substring(0, elementDirName.length() - SNAPSHOT_SUFFIX.length());
    // what the destination should be prefixed with: "<folder>-<version>-SNAPSHOT"
    String dstPrefix = folderName + "-" + elementDirName;
    // prefix of the timestamped source files: "<folder>-<version>-"
    String srcPrefix = folderName + "-" + baseDirName + "-";

    try (Stream<Path> list = Files.list(restoredElementDir)) {
      // only files with the first timestamp-buildNumber found are copied
      String filteredPrefix = null;
      // Files.list order is unspecified. With several timestamps present, which one is copied
      // depends on listing order.
      for (Path src : list.filter(Files::isRegularFile).toList()) {
        String fileName = src.getFileName().toString();

        // skip maven-metadata files and files already in the destination format
        if (fileName.startsWith("maven-metadata-") || fileName.startsWith(dstPrefix)) {
          continue;
        }
        // Destination files also start with srcPrefix, so the skip above keeps them out. A file
        // after srcPrefix that does not match the pattern leaves filteredPrefix unset.
        if (filteredPrefix == null && fileName.startsWith(srcPrefix)) {
          // take the timestamp-buildNumber of the first timestamped file
          String rest = fileName.substring(srcPrefix.length());
          Matcher matcher = SNAPSHOT_TIMESTAMP_PATTERN.matcher(rest);
          if (matcher.lookingAt()) {
            String timestampAndBuildNumber = matcher.group();
            filteredPrefix = srcPrefix + timestampAndBuildNumber;
          }
        }
        if (filteredPrefix != null && fileName.startsWith(filteredPrefix)) {
          // copy the files prefixed with the source's prefix with the destination's prefix
          String suffix = fileName.substring(filteredPrefix.length());
          Path dst = restoredElementDir.resolve(dstPrefix + suffix);
          // An existing destination is kept, never overwritten. A copy that fails is only logged.
          if (Files.notExists(dst)) {
            try {
              Files.copy(src, dst, StandardCopyOption.COPY_ATTRIBUTES);
              filesCopied++;
            } catch (IOException e) {
              // log and carry on with the remaining files
              LOG.warn("Failed to create SNAPSHOT copy {} from {}: {}", dst, src, e.getMessage());
            }
          }
        }
      }
    } catch (IOException e) {
      // A listing failure is logged. The event is still committed with the count so far.
      LOG.warn("Failed to list files in {}: {}", restoredElementDir, e.getMessage());
    }

    if (event.shouldCommit()) {
      event.elementDirectory = restoredElementDir.toString();
      event.filesCopied = filesCopied;
      event.commit();
    }
  }
}
