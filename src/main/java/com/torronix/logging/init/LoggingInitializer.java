/*
 * Builds a Log4j 2 configuration from defaults that a caller callback can adjust, then makes it
 * active. A single file appender, writing artifact-cache-cli.log in the chosen directory, feeds
 * the root logger at the chosen level.
 */
package com.torronix.logging.init;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Configures Log4j 2 in code: one log file in the configured directory and no console output,
 * since the console logger prints what the user sees.
 */
public final class LoggingInitializer {

    private static final String LOG_FILE_NAME = "artifact-cache-cli.log";

    public static void configure(Consumer<Config> customizer) {
        Config config = new Config();
        // The customizer runs before anything is built, so its settings are the ones the appender
        // and the root logger get.
        customizer.accept(config);
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        // A relative log directory, including the default ".", is resolved against the process
        // working directory.
        builder.add(builder.newAppender("file", "File")
            .addAttribute("fileName", config.logDirectory.resolve(LOG_FILE_NAME).toString())
            .add(builder.newLayout("PatternLayout").addAttribute("pattern", "%d{ISO8601} %-5level [%t] %c{1.} - %msg%n%throwable")));
        // Only the root logger is declared, so every logger inherits this level and the file
        // appender.
        builder.add(builder.newRootLogger(config.level).add(builder.newAppenderRef("file")));
        // reconfigure replaces the active configuration, so a second call to configure drops the
        // previous appender.
        Configurator.reconfigure(builder.build());
    }

    public static final class Config {
        private static final Level DEFAULT_LEVEL = Level.INFO;

        /**
         * INFO unless the customizer sets another level; useDefaultLevel restores it after an
         * earlier setLevel.
         */
        private Level level = DEFAULT_LEVEL;
        private Path logDirectory = Path.of(".");

        public void setLevel(Level level) {
            this.level = level;
        }

        public void useDefaultLevel() {
            this.level = DEFAULT_LEVEL;
        }

        public void setLogDirectory(Path logDirectory) {
            this.logDirectory = logDirectory;
        }
    }

    private LoggingInitializer() {
    }
}
