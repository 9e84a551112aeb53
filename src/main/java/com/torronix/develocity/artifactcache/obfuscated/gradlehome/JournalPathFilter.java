/*
 * Adapts the file-access journal under a Gradle user home into a PathFilter. It matches a path
 * when the path's hash is among the journal's keys.
 */
package com.torronix.develocity.artifactcache.obfuscated.gradlehome;

import com.torronix.develocity.artifactcache.obfuscated.filter.PathFilter;

import java.nio.file.Path;
import java.util.Optional;

public class JournalPathFilter implements PathFilter {

  private final FileAccessJournal journal;

  private JournalPathFilter(FileAccessJournal journal) {
    this.journal = journal;
  }

  @Override
  public boolean matches(Path absolutePath) {
    return journal.contains(absolutePath);
  }

  /**
   * Empty when the journal is missing, zero-length or fails to parse, so callers must handle the
   * absent case.
   */
  public static Optional<JournalPathFilter> open(Path gradleUserHome) {
    return FileAccessJournal
      .open(gradleUserHome.resolve("caches/journal-1/file-access.bin"))
      .map(JournalPathFilter::new);
  }
}
