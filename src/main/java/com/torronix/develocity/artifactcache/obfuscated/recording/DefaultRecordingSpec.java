/*
 * Holds the settings of one JFR recording as an immutable record and makes them through a mutable
 * builder. The builder starts either from fixed defaults or from a copy of an existing spec, takes
 * chained setter calls, and build() freezes the custom event list into the record. The interface
 * getters return the record components, which JfrRecorder reads when it configures and starts a
 * recording.
 */
package com.torronix.develocity.artifactcache.obfuscated.recording;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jdk.jfr.Event;

record DefaultRecordingSpec(
    StorageSize maxSize,
    @Nullable Duration maxAge,
    List<Class<? extends Event>> customEvents,
    RecordingSpec.ConfigurationPreset configuration,
    @Nullable Path destination,
    boolean dumpOnExit,
    boolean toDisk
) implements RecordingSpec {

    @Override
    public String describe() {
        // Reports the count of custom event classes, not their names; for example three added
        // events print as enabledCustomEvents=3.
        return "RecordingSpec{" +
            "maxSize=" + maxSize +
            ", maxAge=" + maxAge +
            ", enabledCustomEvents=" + customEvents.size() +
            ", configuration=" + configuration +
            ", destination=" + destination +
            ", dumpOnExit=" + dumpOnExit +
            ", toDisk=" + toDisk +
            '}';
    }

    @Override
    public StorageSize getMaxSize() {
        return maxSize;
    }

    @Override
    @Nullable
    public Duration getMaxAge() {
        return maxAge;
    }

    @Override
    public List<Class<? extends Event>> getCustomEvents() {
        return customEvents;
    }

    @Override
    public ConfigurationPreset getConfiguration() {
        return configuration;
    }

    @Override
    @Nullable
    public Path getDestination() {
        return destination;
    }

    @Override
    public boolean isDumpOnExit() {
        return dumpOnExit;
    }

    @Override
    public boolean isToDisk() {
        return toDisk;
    }

    /**
     * Mutable and not synchronized; each setter returns the same instance so calls can be chained,
     * and the builder can keep changing after build() without affecting specs already built.
     */
    static class DefaultRecordingSpecBuilder implements RecordingSpecBuilder {

        /**
         * Default cap of 50 MiB: 50 × 1024 × 1024 = 52,428,800 bytes.
         */
        StorageSize maxSize = StorageSize.ofBytes(50L * 1024 * 1024);
        /**
         * Null means no age limit; JfrRecorder then skips setMaxAge on the recording.
         */
        @Nullable
        Duration maxAge = null;
        List<Class<? extends Event>> customEvents = new ArrayList<>();
        ConfigurationPreset configuration = ConfigurationPreset.SANITIZED_DEFAULT;
        @Nullable
        Path destination = null;
        /**
         * Both flags default to false.
         */
        boolean dumpOnExit;
        boolean toDisk;

        DefaultRecordingSpecBuilder() {
        }

        /**
         * Copies every setting of spec; the event list goes into a new ArrayList so adding events
         * here leaves spec's own list untouched.
         */
        DefaultRecordingSpecBuilder(RecordingSpec spec) {
            this.maxSize = spec.getMaxSize();
            this.maxAge = spec.getMaxAge();
            this.customEvents = new ArrayList<>(spec.getCustomEvents());
            this.configuration = spec.getConfiguration();
            this.destination = spec.getDestination();
            this.dumpOnExit = spec.isDumpOnExit();
            this.toDisk = spec.isToDisk();
        }

        @Override
        public RecordingSpecBuilder setMaxSize(StorageSize maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        @Override
        public RecordingSpecBuilder setMaxAge(@Nullable Duration maxAge) {
            this.maxAge = maxAge;
            return this;
        }

        @Override
        public RecordingSpecBuilder addCustomEvent(Class<? extends Event> eventType) {
            // Duplicates are kept; the same class added twice appears twice in the list.
            this.customEvents.add(eventType);
            return this;
        }

        @Override
        public RecordingSpecBuilder addCustomEvents(List<Class<? extends Event>> eventTypes) {
            this.customEvents.addAll(eventTypes);
            return this;
        }

        @Override
        public RecordingSpecBuilder setConfiguration(ConfigurationPreset configuration) {
            this.configuration = configuration;
            return this;
        }

        @Override
        public RecordingSpecBuilder setDestination(@Nullable Path path) {
            this.destination = path;
            return this;
        }

        @Override
        public RecordingSpecBuilder setDumpOnExit(boolean enable) {
            this.dumpOnExit = enable;
            return this;
        }

        @Override
        public RecordingSpecBuilder setToDisk(boolean enable) {
            this.toDisk = enable;
            return this;
        }

        @Override
        public RecordingSpec build() {
            // List.copyOf gives the record an unmodifiable snapshot and rejects null elements with
            // NullPointerException; the other values are passed as they are.
            return new DefaultRecordingSpec(
                this.maxSize,
                this.maxAge,
                List.copyOf(customEvents),
                this.configuration,
                this.destination,
                this.dumpOnExit,
                this.toDisk
            );
        }

    }

}
