/*
 * Checks JfrSetup's two outcomes: with the disable flag set nothing records and no file appears;
 * otherwise a recording runs until JfrRecorder.stop, which writes the file the test reads back
 * with the JDK's RecordingFile.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.recording.JfrRecorder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JfrSetupTest {

    @TempDir
    Path dir;

    @Test
    void disabledProfilingStartsNoRecording() {
        JfrSetup.startIfEnabled(dir.resolve("run.jfr"), true);
        assertFalse(JfrRecorder.isRecording());
        assertFalse(Files.exists(dir.resolve("run.jfr")));
    }

    @Test
    void recordingHoldsSpansButNoEnvironment() throws Exception {
        JfrSetup.startIfEnabled(dir.resolve("run.jfr"), false);
        // stop sits in finally so the recording, which is global state, ends and is written even
        // if the span throws.
        try {
            Spans.trace("phase", () -> { });
        } finally {
            JfrRecorder.stop();
        }
        List<RecordedEvent> events = RecordingFile.readAllEvents(dir.resolve("run.jfr"));
        assertEquals(1, events.stream().filter(e -> e.getEventType().getName().equals(Spans.EVENT_NAME) && "phase".equals(e.getString("name"))).count());
        // No jdk.InitialEnvironmentVariable events means environment variable values are not
        // written to the file.
        assertTrue(events.stream().noneMatch(e -> e.getEventType().getName().equals("jdk.InitialEnvironmentVariable")));
    }
}
