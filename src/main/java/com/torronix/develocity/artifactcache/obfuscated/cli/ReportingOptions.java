/*
 * Holds the logging and reporting options. The reporting directory is created on first use,
 * defaulting to .develocity/artifact-cache under the user.home property from the CLI context.
 * newRecordingPath() places JFR files inside that directory.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.enterprise.cli.CliContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import picocli.CommandLine.Option;

public class ReportingOptions {

  @Option(
      names = "--verbose",
      description = "Enable verbose logging for the command."
  )
  public boolean verbose;

  @Option(
      names = "--reporting-directory",
      paramLabel = "<path>",
      description = "Directory to write reports and logs to (default: '<home>/.develocity/artifact-cache/')"
  )
  @Nullable
  public Path reportingDirectory;

  @Option(
      names = "--disable-jfr-profiling",
      description = "Disable JFR profiling. This is useful for debugging issues with JFR profiling.",
      hidden = true
  )
  public boolean disableJfrProfiling;

  private final CliContext context;

  public ReportingOptions(CliContext context) {
    this.context = context;
  }

  /**
   * Produces a name such as "restore-<millis>.jfr". Two calls with the same prefix in the same
   * millisecond return the same path.
   */
  public Path newRecordingPath(String fileNamePrefix) {
    return ensureReportingDirectory().resolve("%s-%d.jfr".formatted(fileNamePrefix, System.currentTimeMillis()));
  }

  /**
   * The default is written back into the field, so later calls reuse it without reading user.home
   * again. If creating the directory fails, the error and stack trace go to context.err and the
   * path is still returned, whether or not it exists.
   */
  public Path ensureReportingDirectory() {
    if (this.reportingDirectory == null) {
      this.reportingDirectory = Path.of(
          context.properties.getProperty("user.home"),
          ".develocity", "artifact-cache"
      );
    }
    if (!Files.exists(this.reportingDirectory)) {
      try {
        Files.createDirectories(this.reportingDirectory);
      } catch (IOException e) {
        context.err.println("Could not create reporting directory: " + this.reportingDirectory);
        e.printStackTrace(context.err);
      }
    }
    return this.reportingDirectory;
  }

}
