/*
 * Describes the Maven content to cache under two roots: dependencies in the local repository and
 * wrapper distributions under the .m2 directory. An optional journal filter, opened from the .m2
 * directory by default, narrows both definitions to journaled files and widens the dependency glob
 * from POM files to all files with an extension. Snapshot dependencies are only handled when they
 * are requested and a journal is present. In that case files in locally built snapshot directories
 * are rejected, and the dependency content is not marked immutable.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.google.common.collect.ImmutableMap;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.mavenfilter.MavenJournalFilter;
import com.torronix.develocity.artifactcache.obfuscated.mavenjournal.MavenJournals;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.PathFilterFactory;
import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public class MavenRepositoryContent extends AbstractContentCollector {
    private final RootLocation mavenM2Key;
    private final RootLocation mavenRepositoryKey;
    private final Optional<MavenJournalFilter> mavenContentFilter;
    /**
     * Only takes effect together with a journal; see dependencyFilterIncludesSnapshots.
     */
    private final boolean includeSnapshotDependencies;

    public MavenRepositoryContent(Path mavenM2, Path mavenRepository, ConsoleLogger log) {
        // Defaults to leaving snapshot dependencies out.
        this(mavenM2, mavenRepository, log, false);
    }

    public MavenRepositoryContent(Path mavenM2, Path mavenRepository, ConsoleLogger log, boolean includeSnapshotDependencies) {
        this(
            mavenM2,
            mavenRepository,
            log,
            includeSnapshotDependencies,
            MavenJournals.open(mavenM2)
        );
    }

    /**
     * Takes the journal filter as an argument instead of opening one, and logs a warning when
     * snapshots are requested without a filter.
     */
    MavenRepositoryContent(Path mavenM2, Path mavenRepository, ConsoleLogger log, boolean includeSnapshotDependencies, Optional<MavenJournalFilter> filter) {
        super(RootType.ToolRootType.MAVEN_M2.getToolName(), log);
        this.mavenM2Key = RootLocation.ofMavenM2(mavenM2);
        this.mavenRepositoryKey = RootLocation.ofMavenRepository(mavenRepository);
        this.mavenContentFilter = filter;
        this.includeSnapshotDependencies = includeSnapshotDependencies;
        if (includeSnapshotDependencies && filter.isEmpty()) {
            log.warn(
                "Snapshot dependencies requested but file journal is not present; "
                    + "snapshots will not be cached. "
                    + "Ensure the Develocity Maven extension is loaded to enable the file journal."
            );
        }
    }

    @Override
    Map<RootLocation, List<ContentDefinition>> collectDefinitions() {
        // ImmutableMap's builder rejects duplicate keys on build, so the repository and .m2 root
        // locations must differ.
        return ImmutableMap.<RootLocation, List<ContentDefinition>>builder()
            .put(mavenRepositoryKey, List.of(dependencyDefinition()))
            .put(mavenM2Key, List.of(wrapperDefinition()))
            .build();
    }

    private ContentDefinition wrapperDefinition() {
        // Matches two directory levels below wrapper/dists; with a journal, only paths whose
        // absolute form matches the journal are accepted.
        ContentDefinition def = ContentDefinition.of(MavenContentType.MAVEN_WRAPPER_DISTRIBUTION, "wrapper/dists/*/*/");

        return mavenContentFilter
            .map(filter -> def.withAcceptanceFilter((type, path, relative) -> filter.matches(path.toAbsolutePath())))
            .orElse(def);
    }

    private ContentDefinition dependencyDefinition() {
        // Snapshot-aware filtering only applies when a file journal filter is present.
        boolean dependencyFilterIncludesSnapshots = includeSnapshotDependencies && mavenContentFilter.isPresent();
        ContentDefinition def = ContentDefinition.of(
            MavenContentType.MAVEN_DEPENDENCY,
            mavenContentFilter.isPresent() ? "**/*.*" : "**/*.pom",
            dependencyFilterIncludesSnapshots ? new SnapshotAwareFilterFactory(PathFilterFactory.acceptAll) : PathFilterFactory.acceptAll
        )
            .withExclusions(filters -> {
                if (dependencyFilterIncludesSnapshots) {
                    // In snapshot mode the two bookkeeping files are excluded only outside
                    // -SNAPSHOT directories, so they stay next to snapshot artifacts.
                    filters.addFileMatcher(
                        PathItemMatcher.FileMatcher.of(
                            (Path path) -> !path.getParent().getFileName().toString().endsWith("-SNAPSHOT"),
                            matcher -> matcher.addFileNames("_remote.repositories", "resolver-status.properties")
                        )
                    );
                } else {
                    filters.addFileNames("_remote.repositories", "resolver-status.properties");
                }
            })
            .withMatchParentDirectory()
            .immutable(!dependencyFilterIncludesSnapshots);

        return mavenContentFilter
            .map(filter -> def.withAcceptanceFilter(dependencyFilterIncludesSnapshots ? snapshotAwareJournalFilter(filter) : journalFilter(filter)))
            .orElse(def);
    }

    private static PathAcceptanceFilter journalFilter(MavenJournalFilter filter) {
        return (type, path, relative) -> filter.matches(path.toAbsolutePath());
    }

    private static PathAcceptanceFilter snapshotAwareJournalFilter(MavenJournalFilter filter) {
        // Remembers the result for the last checked snapshot directory to avoid repeated file lookups.
        AtomicReference<Map.Entry<Path, Boolean>> lastCheckedSnapshotDir = new AtomicReference<>();
        return (type, path, relative) -> {
            if (isLocalSnapshot(path, lastCheckedSnapshotDir)) {
                return false;
            }

            return filter.matches(path.toAbsolutePath());
        };
    }

    /**
     * A file counts as a local snapshot when its parent directory name ends with -SNAPSHOT and
     * that directory holds maven-metadata-local.xml; for example,
     * repo/g/a/1.0-SNAPSHOT/a-1.0-SNAPSHOT.jar triggers one existence check, and later files in
     * that directory reuse the cached answer.
     */
    private static boolean isLocalSnapshot(Path filePath, AtomicReference<Map.Entry<Path, Boolean>> lastCheckedSnapshotDir) {
        Path parent = filePath.getParent();
        if (parent == null) {
            return false;
        }

        Map.Entry<Path, Boolean> previouslyChecked = lastCheckedSnapshotDir.get();
        if (previouslyChecked != null && previouslyChecked.getKey().equals(parent)) {
            return previouslyChecked.getValue();
        }

        Path fileName = parent.getFileName();
        // Non-snapshot directories are never cached; the name check alone rejects them.
        if (fileName != null && fileName.toString().endsWith("-SNAPSHOT")) {
            Path metaPath = parent.resolve("maven-metadata-local.xml");
            boolean metaExists = Files.exists(metaPath);
            lastCheckedSnapshotDir.set(Map.entry(parent, metaExists));
            return metaExists;
        }
        return false;
    }
}
