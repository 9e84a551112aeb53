/*
 * Serializes a restore or store metrics record to pretty-printed JSON, always logs it at debug
 * level, and writes it to a file when a path is given. A failed file write is reported as a
 * warning and is not rethrown, so the calling command carries on.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

class CacheMetricsWriter {

    private final ConsoleLogger logger;
    /**
     * Built once per writer and reused for each call; a Jackson ObjectWriter is immutable and can
     * be shared.
     */
    private final ObjectWriter objectWriter;

    CacheMetricsWriter(ConsoleLogger consoleLogger) {
        this.logger = consoleLogger;
        this.objectWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();
    }

    void writeRestoreMetrics(CacheMetrics.RestoreOperationMetrics cacheMetrics, @Nullable Path metricsOutputFile) {
        writeMetrics(cacheMetrics, metricsOutputFile);
    }

    void writeStoreMetrics(CacheMetrics.StoreOperationMetrics cacheMetrics, @Nullable Path metricsOutputFile) {
        writeMetrics(cacheMetrics, metricsOutputFile);
    }

    /**
     * Takes Object so that both record types share one path. The JSON is logged before any file
     * handling, so it is still visible when the file write fails.
     */
    private void writeMetrics(Object metrics, @Nullable Path metricsOutputFile) {
        String json = Exceptions.callUnchecked(() -> objectWriter.writeValueAsString(metrics));
        logger.debug(json);
        if (metricsOutputFile != null) {
            writeJsonFile(json, metricsOutputFile);
        }
    }

    /**
     * Creates missing parent directories first, since Files.writeString does not create them. An
     * existing file is overwritten with the UTF-8 text.
     */
    private void writeJsonFile(String statsAsJson, Path metricsFile) {
        try {
            FileUtils.createParentDirectories(metricsFile.toFile());
            Files.writeString(metricsFile, statsAsJson);
        } catch (IOException e) {
            logger.warnFormat("Could not write metrics to file '%s'.", metricsFile.toAbsolutePath());
        }
    }
}
