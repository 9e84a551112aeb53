/*
 * Sets up file logging from the reporting options. The reporting directory comes from
 * ensureReportingDirectory first, then the log level and log directory are applied in a single
 * initializer call.
 */
package com.torronix.develocity.artifactcache.obfuscated.console;

import com.torronix.develocity.artifactcache.obfuscated.cli.ReportingOptions;
import com.torronix.logging.init.LoggingInitializer;

import java.nio.file.Path;

import org.apache.logging.log4j.Level;

public class LoggingConfigurer {

    public static void configure(ReportingOptions reportingOptions) {
        Path reportingDirectory = reportingOptions.ensureReportingDirectory();
        configureLogging(reportingDirectory, reportingOptions.verbose);
    }

    private static void configureLogging(Path reportsDirectory, boolean verbose) {
        LoggingInitializer.configure(config -> {
            if (verbose) {
                config.setLevel(Level.DEBUG);
            } else {
                config.useDefaultLevel();
            }
            // Logs go to a fixed subdirectory: with reports in /tmp/r, log files go under
            // /tmp/r/artifact-cache.
            config.setLogDirectory(reportsDirectory.resolve("artifact-cache"));
        });
    }

}
