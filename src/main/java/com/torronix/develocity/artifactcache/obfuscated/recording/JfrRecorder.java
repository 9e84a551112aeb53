/*
 * Starts, dumps, streams and stops a single Java Flight Recorder recording held in a static
 * AtomicReference shared by all callers. start builds a Recording from a RecordingSpec and
 * publishes it only if none is active. dump and getStream act on the active recording and do
 * nothing when there is none. stop clears the reference and closes the recording, after which
 * start may begin a new one.
 */
package com.torronix.develocity.artifactcache.obfuscated.recording;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import jdk.jfr.Configuration;
import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JfrRecorder {

    private static final Logger log = LoggerFactory.getLogger(JfrRecorder.class);

    /**
     * Null when idle; compareAndSet in start and getAndSet in stop keep two threads from both
     * owning a recording.
     */
    private static final AtomicReference<Recording> activeRecording = new AtomicReference<>();

    public static void start(RecordingSpec spec) {
        if (!FlightRecorder.isAvailable()) {
            log.warn("JFR is not available in this JVM");
            return;
        }

        // NONE, or a preset whose name matches no JVM configuration, yields an empty Recording
        // with no settings from a configuration.
        Recording recording = findConfiguration(spec)
            .map(Recording::new)
            .orElseGet(Recording::new);

        recording.setMaxSize(spec.getMaxSize().getBytesAsInt());
        Optional.ofNullable(spec.getMaxAge())
            .ifPresent(recording::setMaxAge);

        // Disabling runs after enabling so the three events stay off even if the chosen
        // configuration turns them on.
        enableEvents(recording, spec);
        disableDefaultEvents(recording);

        recording.setToDisk(spec.isToDisk());
        recording.setDumpOnExit(spec.isDumpOnExit());

        // Parent directories are created before setDestination; an IOException from either call
        // goes to Exceptions.runUnchecked instead of being declared.
        Path path = spec.getDestination();
        if (path != null) {
            Exceptions.runUnchecked(() -> {
                Files.createDirectories(path.getParent());
                recording.setDestination(path.toAbsolutePath());
            });
        }

        // The recording is fully built before this check; if another is already active, the new
        // one is closed unstarted and the active one keeps running with its own spec.
        if (!activeRecording.compareAndSet(null, recording)) {
            recording.close();
            log.info("Recording already in progress");
        } else {
            recording.start();
            log.info("Started JFR recording with {}", spec.describe());
        }

    }

    @SuppressWarnings("resource")
    private static Optional<Configuration> findConfiguration(RecordingSpec spec) {
        // Matches the preset's name exactly against the names of the JVM's known configurations
        // and takes the first hit; NONE has no name and gives empty.
        return spec.getConfiguration().getConfigurationName()
            .flatMap(name -> Configuration.getConfigurations().stream()
                .filter(c -> name.equals(c.getName()))
                .findFirst());
    }

    private static void disableDefaultEvents(Recording recording) {
        // Keeps the JVM's initial system properties, environment variables and process list out of
        // the recording.
        Stream.of("jdk.InitialSystemProperty", "jdk.InitialEnvironmentVariable", "jdk.SystemProcess")
            .forEach(recording::disable);
    }

    private static void enableEvents(Recording recording, RecordingSpec spec) {
        spec.getCustomEvents().forEach(eventType -> recording.enable(eventType));
    }

    /**
     * Does nothing when no recording is active; an IOException while creating directories or
     * writing is logged, not thrown.
     */
    public static void dump(Path destination) {
        Recording recording = activeRecording.get();
        if (recording != null) {
            try {
                Files.createDirectories(destination.getParent());

                recording.dump(destination);

                log.info("Dumped JFR recording to {}", destination);
            } catch (IOException e) {
                log.warn("Could not dump JFR recording to {}", destination, e);
            }
        }
    }

    @SuppressWarnings("resource")
    public static Optional<InputStream> getStream(@Nullable Instant startTime, @Nullable Instant endTime) {
        Recording recording = activeRecording.get();
        if (recording != null) {
            // read from a copy of the running recording; the stream keeps its chunks after the
            // copy is closed
            try (Recording copy = recording.copy(true)) {
                return Optional.ofNullable(copy.getStream(startTime, endTime));
            } catch (IOException e) {
                log.warn("Could not get JFR recording stream", e);
            }
        }
        return Optional.empty();
    }

    public static void stop() {
        // getAndSet hands the recording to only one concurrent caller, so it is stopped and closed
        // once.
        Recording recording = activeRecording.getAndSet(null);
        if (recording != null) {
            recording.stop();
            recording.close();
        }
    }

    public static boolean isRecording() {
        return activeRecording.get() != null;
    }

}
