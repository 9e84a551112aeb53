/*
 * Builds one JFR recording spec and starts a recording from it when asked. The spec registers this
 * application's custom event types and sets a sanitized profile preset, dump-on-exit and to-disk
 * recording. RECORDING_SPEC is a static constant, made once when the class is initialized.
 * startIfEnabled derives a spec from it with the destination path set and passes that to
 * JfrRecorder.start, unless profiling was switched off.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.recording.JfrRecorder;
import com.torronix.develocity.artifactcache.obfuscated.recording.RecordingSpec;

import java.nio.file.Path;
import java.util.List;

public class JfrSetup {
    /**
     * Each custom event class the spec should register goes in this list, so a new event type
     * added to the package needs an entry here to reach the recorder.
     */
    public static final RecordingSpec RECORDING_SPEC = RecordingSpec.create(builder -> builder
        .addCustomEvents(List.of(
            BatchCacheKeyCalculation.class,
            BatchManifestDownload.class,
            CacheRequestOptions.class,
            CheckInEvent.class,
            CompressionEvent.class,
            DecompressionEvent.class,
            DownloadEvent.class,
            EdgeLocator.class,
            EdgeOptions.class,
            FindArtifactCacheContentElement.class,
            FindArtifactCacheContent.class,
            GradleFileJournalReadEvent.class,
            HttpConnectionEvent.class,
            HttpExchangeEvent.class,
            ManifestDecodeEvent.class,
            ManifestEncodeEvent.class,
            MavenFileJournalReadEvent.class,
            MavenSnapshotFilterEvent.class,
            MavenSnapshotRestorePostProcessEvent.class,
            NpmFileJournalReadEvent.class,
            NpmIndexV5BucketParseDriftEvent.class,
            NpmPartialRestoreIndexCleanupEvent.class,
            PipFileJournalRead.class,
            PipEvent.class,
            Spans.class,
            ContentTypeRefresh.class,
            RemoteBatchPresenceCheck.class,
            RemotePresenceCheck.class,
            RestoreEvent.class,
            RestoreContentTypeMetricsEvent.class,
            RestoreMetricsEvent.class,
            RestoreOptions.class,
            SonarArchiveExtraction.class,
            StoreEvent.class,
            ContentTypeStoreMetrics.class,
            StoreMetrics.class,
            StoreOptions.class,
            UploadEvent.class,
            VersionMetadata.class
        ))
        .setConfiguration(RecordingSpec.ConfigurationPreset.SANITIZED_PROFILE)
        .setDumpOnExit(true)
        .setToDisk(true)
    );

    /**
     * The destination comes from the caller on each call, while every other setting comes from
     * RECORDING_SPEC. With disableJfrProfiling true, nothing is started and the path is ignored.
     */
    public static void startIfEnabled(Path dumpOnExit, boolean disableJfrProfiling) {
        if (disableJfrProfiling) {
            return;
        }
        JfrRecorder.start(RECORDING_SPEC.configure(builder -> builder
            .setDestination(dumpOnExit)
        ));
    }
}
