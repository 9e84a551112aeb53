/*
 * Describes one JFR recording as a read-only set of settings, together with the builder used to
 * make or derive such specs. create starts a builder from defaults, configure starts one from a
 * copy of an existing spec, and both pass the builder to the caller's consumer before building.
 * The presets name JFR configurations that JfrRecorder looks up when it starts the recording.
 */
package com.torronix.develocity.artifactcache.obfuscated.recording;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import jdk.jfr.Event;

/**
 * Defines a <strong>single</strong> JFR recording.
 */
public interface RecordingSpec {

    /**
     * Defines the maximal storage size of the flight recording.
     */
    StorageSize getMaxSize();

    /**
     * Defines the maximal age of collected data in the flight recording.
     */
    @Nullable
    Duration getMaxAge();

    /**
     * Which custom events should be enabled.
     */
    List<Class<? extends Event>> getCustomEvents();

    /**
     * Defines which JFR configuration to use.
     */
    ConfigurationPreset getConfiguration();

    /**
     * The destination file of the recording.
     */
    @Nullable
    Path getDestination();

    /**
     * Whether the recording should be dumped on exit.
     */
    boolean isDumpOnExit();

    /**
     * Whether recorded data is kept on disk rather than only in memory; JfrRecorder passes it to
     * Recording.setToDisk.
     */
    boolean isToDisk();

    /**
     * Human-readable summary that JfrRecorder writes to its log when a recording starts.
     */
    String describe();

    /**
     * Returns a new spec and leaves this one unchanged, since the builder works on copied values
     * and the consumer's changes apply only to the result.
     */
    default RecordingSpec configure(Consumer<RecordingSpecBuilder> spec) {
        RecordingSpecBuilder builder = new DefaultRecordingSpec.DefaultRecordingSpecBuilder(this);
        spec.accept(builder);
        return builder.build();
    }

    static RecordingSpecBuilder builder() {
        return new DefaultRecordingSpec.DefaultRecordingSpecBuilder();
    }

    /**
     * Like builder() then build(), with the consumer's changes applied between; settings the
     * consumer leaves alone keep the builder defaults.
     */
    static RecordingSpec create(Consumer<RecordingSpecBuilder> spec) {
        RecordingSpecBuilder builder = builder();
        spec.accept(builder);
        return builder.build();
    }

    /**
     * NONE carries no configuration name, so JfrRecorder starts from an empty recording; the
     * others name the JVM's built-in default and profile configurations.
     */
    enum ConfigurationPreset {
        NONE(null),
        SANITIZED_DEFAULT("default"),
        SANITIZED_PROFILE("profile");

        private final Optional<String> configurationName;

        ConfigurationPreset(@Nullable String configurationName) {
            this.configurationName = Optional.ofNullable(configurationName);
        }

        public Optional<String> getConfigurationName() {
            return configurationName;
        }
    }

    interface RecordingSpecBuilder {

        RecordingSpecBuilder setMaxSize(StorageSize maxSize);

        RecordingSpecBuilder setMaxAge(@Nullable Duration maxAge);

        RecordingSpecBuilder addCustomEvent(Class<? extends Event> eventType);

        /**
         * Appends all given types in order; duplicates are kept.
         */
        RecordingSpecBuilder addCustomEvents(List<Class<? extends Event>> eventTypes);

        RecordingSpecBuilder setConfiguration(RecordingSpec.ConfigurationPreset configuration);

        RecordingSpecBuilder setDestination(@Nullable Path path);

        RecordingSpecBuilder setDumpOnExit(boolean enable);

        RecordingSpecBuilder setToDisk(boolean enable);

        RecordingSpec build();

    }

}
